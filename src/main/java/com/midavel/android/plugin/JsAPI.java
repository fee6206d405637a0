/*
 * A method annotation holding a required version, optional alias names, and flags for
 * developer-only methods and for JSON argument parsing.
 */
package com.midavel.android.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets reflection read the annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsAPI {
	int version();
	String[] aliases() default {};
	boolean onlyForDevelopers() default false;
	boolean parseJsonArguments() default false;
}
