/*
 * Service bean for Sys_union built on the IoC "dao" bean. It adds nothing to the inherited
 * ViService methods.
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_union;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class SysUnionService extends ViService<Sys_union> {

    public SysUnionService(Dao dao) {
        super(dao);
    }
}
