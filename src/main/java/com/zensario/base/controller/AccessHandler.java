/*
 * Base for pluggable access checks that judge a servlet request against any number of access types
 * and return a boolean.
 */
package com.zensario.base.controller;

import com.zensario.base.domain.AccessControlType;

import javax.servlet.http.HttpServletRequest;

public abstract class AccessHandler {
	
	public abstract boolean check(HttpServletRequest request, AccessControlType ... accessTypes);

}
