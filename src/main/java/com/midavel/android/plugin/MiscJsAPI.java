package com.midavel.android.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the methods of a BitrixMiscCordovaPlugin that JavaScript may call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MiscJsAPI {
    /**
     * false keeps the call's arguments out of the log.
     */
    boolean logArguments() default true;
}
