/*
 * An access handler whose check always returns true, so every request passes, whatever types are
 * asked for.
 */
package com.zensario.base.controller;

import com.zensario.base.domain.AccessControlType;

import javax.servlet.http.HttpServletRequest;

public class BaseAccessHandler extends AccessHandler {

	@Override
	public final boolean check(HttpServletRequest request, AccessControlType... types) {
		return true;
	}

}
