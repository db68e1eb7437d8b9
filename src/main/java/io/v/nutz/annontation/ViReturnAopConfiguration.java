/*
 * Makes each @ViReturn method return a Result. The "$aop_" bean name lets the container use this
 * maker, and makeIt gives each annotated method one interceptor.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;

import java.lang.reflect.Method;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(name = "$aop_viReturn")
public class ViReturnAopConfiguration extends SimpleAopMaker<ViReturn> {

    @Override
    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        return List.of(chain -> {
            // The target runs first. Nothing here catches, so an exception it throws passes
            // through unwrapped.
            chain.doChain();
            Object value = chain.getReturn();
            if (!(value instanceof Result)) {
                chain.setReturnValue(Result.success(value));
            }
        });
    }
}
