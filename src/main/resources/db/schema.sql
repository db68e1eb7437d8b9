-- 评优评先: tables and seed data (MariaDB)
CREATE TABLE sys_union (id VARCHAR(32) PRIMARY KEY, unionName VARCHAR(100));
CREATE TABLE sys_unit (id VARCHAR(32) PRIMARY KEY, name VARCHAR(100), unionid VARCHAR(32));
CREATE TABLE sys_user (id VARCHAR(32) PRIMARY KEY, loginname VARCHAR(50) UNIQUE, username VARCHAR(50), password VARCHAR(64),
  unitid VARCHAR(32), unionid VARCHAR(32), member TINYINT DEFAULT 1, userSex VARCHAR(10), political VARCHAR(50), jobTitle VARCHAR(50));
CREATE VIEW `user` AS SELECT id, loginname, username AS userName, unitid, unionid, member FROM sys_user;
CREATE TABLE sys_role (id VARCHAR(32) PRIMARY KEY, code VARCHAR(50), name VARCHAR(50));
CREATE TABLE sys_user_role (userId VARCHAR(32), roleId VARCHAR(32), unionId VARCHAR(32));
CREATE TABLE sys_role_permission (roleId VARCHAR(32), permission VARCHAR(100));
CREATE TABLE honor_basic_settings (id VARCHAR(32) PRIMARY KEY, parentId VARCHAR(32), code VARCHAR(20), name VARCHAR(100));
CREATE TABLE honor (id VARCHAR(32) PRIMARY KEY, userId VARCHAR(32), prize VARCHAR(32), grantDate DATE);
CREATE TABLE evaluate (id VARCHAR(32) PRIMARY KEY, name VARCHAR(100), honorTypeId VARCHAR(32), honorId VARCHAR(32),
  startTime DATETIME, endTime DATETIME);
CREATE TABLE evaluate_range (id VARCHAR(32) PRIMARY KEY, evaluateId VARCHAR(32), unionId VARCHAR(32));
CREATE TABLE evaluate_apply (id VARCHAR(32) PRIMARY KEY, evaluateId VARCHAR(32), userId VARCHAR(32), unitId VARCHAR(32),
  unionId VARCHAR(32), honorTypeId VARCHAR(32), stateId INT, applyTime DATETIME, loginname VARCHAR(50),
  userSex VARCHAR(10), political VARCHAR(50), jobTitle VARCHAR(50), unitLeader VARCHAR(50), unitPeopleNum INT,
  unitFemalePeopleNum INT, memberNum INT, award TEXT, deeds TEXT, files TEXT, unitAuditId VARCHAR(32),
  unionAuditId VARCHAR(32), partyAuditId VARCHAR(32), schoolAuditId VARCHAR(32));
CREATE TABLE audit (id VARCHAR(32) PRIMARY KEY, auditor VARCHAR(32), loginname VARCHAR(50), auditPass TINYINT,
  opinion TEXT, auditTime DATETIME DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE audit_state (stateId INT PRIMARY KEY, stateName VARCHAR(50), stateColor VARCHAR(20));

INSERT INTO audit_state VALUES (1400, '草稿/已退回', '#909399'), (1500, '待单位审核', '#E6A23C'), (1550, '单位驳回', '#F56C6C'),
  (1600, '待部门工会审核', '#E6A23C'), (1650, '部门工会驳回', '#F56C6C'), (1700, '待院级党组织审核', '#E6A23C'),
  (1750, '院级党组织驳回', '#F56C6C'), (1800, '待校工会审核', '#E6A23C'), (1850, '校工会驳回', '#F56C6C'), (1900, '审核通过', '#67C23A');
INSERT INTO honor_basic_settings VALUES ('h1000', NULL, 'H1000', '评优评先'),
  ('8a8b455b964a41f2bbf18a4896cbd83e', 'h1000', 'H1001', '个人荣誉'), ('6b9e26a9467f49ae88fbd3951377e0f8', 'h1000', 'H1002', '集体荣誉'),
  ('h100101', '8a8b455b964a41f2bbf18a4896cbd83e', 'H100101', '优秀工会工作者'), ('h100102', '8a8b455b964a41f2bbf18a4896cbd83e', 'H100102', '优秀工会积极分子'),
  ('h100201', '6b9e26a9467f49ae88fbd3951377e0f8', 'H100201', '模范职工之家');
INSERT INTO sys_union VALUES ('un1', '计算机学院分工会'), ('un2', '机关分工会');
INSERT INTO sys_unit VALUES ('ut1', '计算机学院', 'un1'), ('ut2', '校办', 'un2');
-- every seed password is 123456 (SHA-256 hex)
INSERT INTO sys_user (id, loginname, username, password, unitid, unionid, userSex, political, jobTitle) VALUES
  ('u0', 'admin', '管理员', '8d969eef6ecad3c29a3a629280e686cf0c3f5d5a86aff3ca12020c923adc6c92', 'ut2', 'un2', '男', '中共党员', '教授'),
  ('u1', 'zhangsan', '张三', '8d969eef6ecad3c29a3a629280e686cf0c3f5d5a86aff3ca12020c923adc6c92', 'ut1', 'un1', '女', '群众', '讲师'),
  ('u2', 'unitaudit', '李单位', '8d969eef6ecad3c29a3a629280e686cf0c3f5d5a86aff3ca12020c923adc6c92', 'ut1', 'un1', '男', '中共党员', '副教授'),
  ('u3', 'unionaudit', '王工会', '8d969eef6ecad3c29a3a629280e686cf0c3f5d5a86aff3ca12020c923adc6c92', 'ut1', 'un1', '男', '中共党员', '副教授'),
  ('u4', 'partyaudit', '赵党委', '8d969eef6ecad3c29a3a629280e686cf0c3f5d5a86aff3ca12020c923adc6c92', 'ut1', 'un1', '女', '中共党员', '教授'),
  ('u5', 'schoolaudit', '钱校工会', '8d969eef6ecad3c29a3a629280e686cf0c3f5d5a86aff3ca12020c923adc6c92', 'ut2', 'un2', '女', '中共党员', '研究员'),
  ('u6', 'guest', '孙访客', '8d969eef6ecad3c29a3a629280e686cf0c3f5d5a86aff3ca12020c923adc6c92', 'ut2', 'un2', '男', '群众', '助教');
INSERT INTO sys_role VALUES ('sysadmin', 'sysadmin', '系统管理员'), ('applicant', 'applicant', '申请人'),
  ('dd35baa967f84bcca823ec7e72be2ec8', 'unitAudit', '单位审核'), ('5d342e614e9a48288d50154bcdcc75d3', 'unionAudit', '部门工会审核'),
  ('428969eb99ff4b76883d83f847ee96a5', 'partyAudit', '院级党组织审核'), ('9b01918f873645048f8a85a4fc06d135', 'schoolAudit', '校工会审核');
INSERT INTO sys_user_role VALUES ('u0', 'sysadmin', NULL), ('u1', 'applicant', 'un1'), ('u2', 'dd35baa967f84bcca823ec7e72be2ec8', 'un1'),
  ('u3', '5d342e614e9a48288d50154bcdcc75d3', 'un1'), ('u4', '428969eb99ff4b76883d83f847ee96a5', 'un1'), ('u5', '9b01918f873645048f8a85a4fc06d135', 'un2');
INSERT INTO sys_role_permission VALUES ('sysadmin', '*'), ('applicant', 'evaluate.apply'),
  ('dd35baa967f84bcca823ec7e72be2ec8', 'evaluate.audit.unit'), ('5d342e614e9a48288d50154bcdcc75d3', 'evaluate.audit.union'),
  ('428969eb99ff4b76883d83f847ee96a5', 'evaluate.audit.party'), ('9b01918f873645048f8a85a4fc06d135', 'evaluate.audit.school'),
  ('9b01918f873645048f8a85a4fc06d135', 'evaluate.summary');
INSERT INTO honor VALUES ('ho1', 'u1', 'h100102', '2025-06-01');
