/*
 * Runtime-retained annotation for methods, carrying a required integer timeout that reflection can
 * read when the method is called.
 */
package com.zensario.base.tool.sql;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Cacheable {

    int timeout();
}
