/*
 * Handles each request by setting the context locale from the request and calling openJdk on a new
 * MessageController, without continuing the chain; a RequestContext must be open, since setLocale
 * writes to it directly.
 */
package com.zensario.base;

import com.zensario.base.controller.MessageController;
import com.zensario.base.tool.i18n.LocaleResolver;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class MessageFilter extends RouteHandler {

    @Override
    public final void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) {
        // 클라이언트 요청 로케일 적용
        RequestContext.setLocale(LocaleResolver.localeFromRequest(request));
        MessageController message;
        (message = new MessageController()).init(request, response);
        message.openJdk();
    }
}
