package com.zensario.base;

import com.zensario.base.controller.MessageController;
import com.zensario.base.tool.i18n.LocaleResolver;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The delegate while a restore runs: every request is answered with the "restore in progress"
 * message.
 */
public final class RestoreFilter extends RouteHandler {

    @Override
    public final void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) {
        // The locale is set before the controller is initialised, so the message comes in the
        // request's language.
        RequestContext.setLocale(LocaleResolver.localeFromRequest(request));
        MessageController message;
        (message = new MessageController()).init(request, response);
        // The chain is never called, so no other handler runs while the restore lasts.
        message.suspend();
    }
}
