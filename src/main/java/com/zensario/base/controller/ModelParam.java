package com.zensario.base.controller;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells ControllerInvoker how to supply a model parameter of a controller method.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ModelParam {

    /**
     * Read inverted by ControllerInvoker: when true, a missing id or row gives null instead of 404.
     */
    boolean required() default false;

    /**
     * The model must implement UserPredicate and allow the current user.
     */
    boolean checkAllowed() default false;

    /**
     * The model is built from the POST JSON body instead of being looked up by id.
     */
    boolean fromJsonBody() default false;

    /**
     * The model found by id is then filled from the POST JSON body.
     */
    boolean updateFromJson() default false;

}
