/*
 * Starts the Nutz Boot application and declares three ViService beans through factory methods,
 * which the IoC container calls with its Dao.
 */
package io.v.nutz;

import io.v.nutz.evaluate.models.Evaluate;
import io.v.nutz.evaluate.models.EvaluateApply;
import io.v.nutz.service.ViService;

import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 启动类：扫描 io.v.nutz 下的全部类
 */
@IocBean
public class MainLauncher {

    public static void main(String[] args) {
        new NbApp().setArgs(args).setPrintProcDoc(false).run();
    }

    /**
     * This service has no entity class. SimpleAuthRealm injects it by this name to run raw SQL
     * through listMap.
     */
    @IocBean(name = "viService")
    public ViService<Object> viService(Dao dao) {
        return new ViService<>(dao);
    }

    /**
     * The bean name equals the entity class name, so a lookup by "EvaluateApply" or "Evaluate"
     * yields a service bound to that class.
     */
    @IocBean(name = "EvaluateApply")
    public ViService<EvaluateApply> evaluateApplyViService(Dao dao) {
        return new ViService<>(dao, EvaluateApply.class);
    }

    @IocBean(name = "Evaluate")
    public ViService<Evaluate> evaluateViService(Dao dao) {
        return new ViService<>(dao, Evaluate.class);
    }
}
