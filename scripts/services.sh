#!/bin/bash
# Starts what the service needs on this machine: MariaDB with the schema and seed data, the FTP server
# (python3-pyftpdlib) and the message gateway stand-in (stubs/MsgGateway.java). Run as root from the project root.
set -e
mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
if ! mariadb -e 'SELECT 1' > /dev/null 2>&1; then
  (mysqld_safe > /tmp/mariadb.log 2>&1 &)
  for i in $(seq 30); do mariadb -e 'SELECT 1' > /dev/null 2>&1 && break; sleep 1; done
fi
if ! mariadb -e 'USE evaluate' > /dev/null 2>&1; then
  mariadb -e "CREATE DATABASE evaluate DEFAULT CHARSET utf8mb4; CREATE USER IF NOT EXISTS 'evaluate'@'127.0.0.1' IDENTIFIED BY 'evaluate';
    GRANT ALL ON evaluate.* TO 'evaluate'@'127.0.0.1';"
  mariadb evaluate < src/main/resources/db/schema.sql
fi
mkdir -p /tmp/evaluate-ftp
pgrep -f pyftpdlib > /dev/null || (nohup /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 2121 -w -d /tmp/evaluate-ftp \
  -u evaluate -P evaluate > /tmp/ftp.log 2>&1 &)
pgrep -f MsgGateway > /dev/null || (nohup java stubs/MsgGateway.java 8091 > /tmp/msg-gateway.log 2>&1 &)
sleep 2
