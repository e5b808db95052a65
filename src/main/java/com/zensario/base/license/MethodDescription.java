/*
 * Runtime-retained method annotation that carries a required description string, readable through
 * reflection.
 */
package com.zensario.base.license;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodDescription {
    String description();
}
