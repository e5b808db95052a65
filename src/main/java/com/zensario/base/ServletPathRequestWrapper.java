package com.zensario.base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps the request to deliver the servlet path resolved by WelcomePage.
 */
public final class ServletPathRequestWrapper extends HttpServletRequestWrapper {
	private final WelcomePage pathProvider;
	public ServletPathRequestWrapper(HttpServletRequest request, WelcomePage pathProvider) {
		super(request);
		this.pathProvider = pathProvider;
	}
	@Override
	public final String getServletPath() {
		return pathProvider.resolveUrl();
	}
}
