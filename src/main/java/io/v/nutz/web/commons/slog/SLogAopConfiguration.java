/*
 * Writes one info line after each normal return of an @SLog method. The "$aop_" bean name lets the
 * container use this maker, which builds one interceptor per annotated method.
 */
package io.v.nutz.web.commons.slog;

import io.v.nutz.web.commons.slog.annotation.SLog;

import java.lang.reflect.Method;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.log.Log;
import org.nutz.log.Logs;

@IocBean(name = "$aop_slog")
public class SLogAopConfiguration extends SimpleAopMaker<SLog> {

    private static final Log log = Logs.get();

    @Override
    public List<? extends MethodInterceptor> makeIt(SLog slog, Method method, Ioc ioc) {
        return List.of(chain -> {
            // The target runs before anything is logged, so a call that throws writes no line.
            chain.doChain();
            StringBuilder line = new StringBuilder("[SLog] ").append(slog.tag()).append(' ').append(method.getName());
            if (slog.param()) {
                // Arguments go out as a compact JSON array, so one id argument "7" gives
                // param=["7"].
                line.append(" param=").append(Json.toJson(chain.getArgs(), JsonFormat.compact()));
            }
            if (slog.result()) {
                line.append(" result=").append(Json.toJson(chain.getReturn(), JsonFormat.compact()));
            }
            log.info(line);
        });
    }
}
