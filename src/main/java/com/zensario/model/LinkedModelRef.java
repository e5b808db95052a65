/*
 * Runtime type annotation naming the LinkedModel class that goes with the annotated type.
 */
package com.zensario.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface LinkedModelRef {

	Class<? extends LinkedModel> linkedModel();
}
