/*
 * Describes access rules for a controller method: whether anonymous requests pass, the HTTP
 * method, roles, a handler class and access types. It is kept at runtime so that reflection can
 * read it from the method.
 */
package com.zensario.base.controller;

import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.net.HttpMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used for controller methods
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AccessControl2 {

    /**
     * When true, an anonymous request is let through.
     */
    boolean allowAnonymous() default false;

  

    HttpMethod method() default HttpMethod.ANY;

    Role[] roles() default {};

   
    /**
     * Defaults to BaseAccessHandler. Any replacement must extend AccessHandler.
     */
    Class<? extends AccessHandler> handler() default BaseAccessHandler.class;
	

  
    AccessControlType[] accessTypes() default {};
    
}
