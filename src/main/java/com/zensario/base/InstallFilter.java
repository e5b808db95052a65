/*
 * Serves requests during installation. The locale is detected once per instance, i18n and
 * JavaScript paths go to their own controllers, three JSON endpoints call InstallController, and
 * every other path renders the install page, optionally switching locale through the "locale"
 * parameter.
 */
package com.zensario.base;

import com.zensario.app.controller.I18nController;
import com.zensario.base.controller.InstallController;
import com.zensario.base.controller.JavascriptController;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.i18n.LocaleResolver;
import com.zensario.base.web.WebUtils;
import com.zensario.json.JsonObject;

import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class InstallFilter extends RouteHandler {
    /**
     * Shared by every request through this instance, so a locale parameter also changes the locale
     * for later requests.
     */
    private Locale locale;

    @Override
    public final void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) {

        if (locale == null) {
            locale = I18n.detectLocale();
        }

        RequestContext.setLocale(locale);

        String path;
        InstallController controller;
        if ((path = request.getServletPath()).equals("/r/i18n")) {
            I18nController i18n;
            (i18n = new I18nController()).init(request, response);
            i18n.load();
            return;
        } else if (path.startsWith("/r/javascript/get")) {
            JavascriptController angular;
            (angular = new JavascriptController()).init(request, response);
            // The script name is the last path segment, so "/r/javascript/get/app.js" asks for
            // "app.js".
            angular.get(path.substring(path.lastIndexOf("/") + 1));
            return;
        } else {
            (controller = new InstallController()).init(request, response);
        }

        switch (path) {
            case "/r/get_license_info":
                // The JSON body is cast to JsonObject, so a body of another JSON type throws
                // ClassCastException.
                WebUtils.writeJson(response, controller.getLicenseInfo((JsonObject) WebUtils.readJsonBody(request)));
                break;
            case "/r/check_directory":
                WebUtils.writeJson(response, controller.checkDirectory((JsonObject) WebUtils.readJsonBody(request)));
                break;
            case "/r/install":
                WebUtils.writeJson(response, controller.install((JsonObject) WebUtils.readJsonBody(request)));
                break;
            default:
                String actionParam;
                if ((actionParam = request.getParameter("locale")) != null) {
                    // The new locale is stored in the field before being applied, so it persists
                    // beyond this request.
                    locale = LocaleResolver.localeFromCode(actionParam);
                }
                RequestContext.setLocale(locale);
                controller.load();
        }
    }
}
