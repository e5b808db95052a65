package com.zensario.base.controller;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Gives a name to a controller method parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamName {
	/**
	 * The name under which the annotated parameter is known.
	 */
	String name();
}
