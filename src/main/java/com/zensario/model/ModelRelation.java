/*
 * Runtime field annotation for a relation to another Model held in a join table. declaringFirst
 * sets which table name comes first in the join table name that ModelField builds.
 */
package com.zensario.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ModelRelation {

	Class<? extends Model> targetModel();

	boolean declaringFirst() default true;
}
