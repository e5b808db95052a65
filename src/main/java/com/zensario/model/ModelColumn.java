/*
 * Runtime field annotation naming the Model a column points to. A columnName of DEFAULT makes
 * ModelField derive the name from the target's table.
 */
package com.zensario.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ModelColumn{
	
	Class<? extends Model> targetModel();

	String columnName() default "DEFAULT";
}
