/*
 * Captures, once per request, what an error page needs: the forwarded servlet path, the error
 * status code, the thrown exception, the current user and locale, and whether the request was a
 * full page or an Ajax call. The constructor reads the servlet error attributes set when a request
 * is forwarded to an error handler, and the getters return those fixed values.
 */
package com.zensario.html.component;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.i18n.LocaleResolver;
import com.zensario.base.web.WebUtils;
import com.zensario.book.page.WebPage;

import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public final class RequestInfo {

    private final boolean isPageRequest;
    private final int statusCode;
    private final String servletPath;
    private final User user;
    private final Throwable exception;
    private final Locale locale;

    public RequestInfo(HttpServletRequest request) {
        this.isPageRequest = !WebUtils.isAjax(request);
        this.servletPath = (String) request.getAttribute("javax.servlet.forward.servlet_path");
        this.statusCode = (Integer) request.getAttribute("javax.servlet.error.status_code");
        // Falls back to the JSP exception attribute when the servlet error exception is absent, so
        // errors raised inside JSP pages are still captured.
        Throwable throwable = (Throwable) request.getAttribute("javax.servlet.error.exception");

        if (throwable == null) {
            throwable = (Throwable) request.getAttribute("javax.servlet.jsp.jspException");
        }

        this.exception = throwable;
        this.user = Users.getCurrentUser(request);
        this.locale = LocaleResolver.localeFromRequest(request);

        // With debugging enabled, prints the status code and every request attribute name and
        // value to standard output.
        if (Preference.DEBUG_ENABLED.getBoolean()) {
            System.out.println("\n[" + statusCode + "]");

            for (Enumeration<String> enu = request.getAttributeNames(); enu.hasMoreElements();) {
                String name = enu.nextElement();
                System.out.println(name + "=" + request.getAttribute(name));
            }
        }
    }

    public final WebPage errorPage() {
        // Ajax requests get null; only full page requests look up a WebPage for the status code.
        if (this.isPageRequest) {
            return WebPage.findErrorPage(statusCode);
        } else {
            return null;
        }
    }

    public final User getUser() {
        return user;
    }

    public final Locale getLocale() {
        return locale;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final String getServletPath() {
        return servletPath;
    }

    public final Throwable getException() {
        return exception;
    }

}
