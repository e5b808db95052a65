/*
 * Base type for the request handlers; each subclass handles a request in doFilter, and
 * PerformanceFilter wraps one by calling its doFilter.
 */
package com.zensario.base;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 요청을 처리하는 핸들러의 기본 클래스.
 */
public abstract class RouteHandler {
    public abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain);
}
