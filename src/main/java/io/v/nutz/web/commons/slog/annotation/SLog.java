/*
 * Marks a method for the interceptor in SLogAopConfiguration, which reads tag, param and result
 * from it.
 */
package io.v.nutz.web.commons.slog.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作日志：每次调用写一行日志，param/result 为 true 时带上参数/结果
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface SLog {

    /**
     * The text after "[SLog] " in each line. It has no default, so each use must give one.
     */
    String tag();

    boolean param() default false;

    boolean result() default false;
}
