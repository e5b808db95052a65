/*
 * Starts the OAuth login. It stores the requested servlet path in the session, then redirects the
 * browser either to a custom authenticator URL or to /r/oauth. The custom URL is read once from a
 * system property when the class loads, and isEnabled reports whether either route is usable.
 */
package com.zensario.base.tool.oauth;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Users;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

public final class OAuthRedirector {

    private static String customAuthenticator;

    static {
        // Read only at class load; a blank or absent property leaves customAuthenticator null.
        String custom = System.getProperty("3rabbitz.custom_authenticator");
        if (StringUtils.isNotBlank(custom)) {
            customAuthenticator = custom;
        }
    }

    public OAuthRedirector() {

    }

    /**
     * All three OAuth server URLs must be configured.
     */
    public static boolean isConfigured() {
        return    Preference.OAUTH_SERVER_URL.configured()
               && Preference.OAUTH_SERVER_TOKEN_URL.configured()
               && Preference.OAUTH_SERVER_USER_PROFILE_URL.configured();
    }

    public static boolean isEnabled() {
        return customAuthenticator != null || isConfigured();
    }

    public final void redirect(HttpServletRequest req, HttpServletResponse resp) {
        redirectWithPath(req, resp, req.getServletPath());
    }

    /**
     * SneakyThrows lets the IOException from sendRedirect propagate without a throws clause; the
     * path is stored before the redirect is sent.
     */
    @SneakyThrows
    public static void redirectWithPath(HttpServletRequest req, HttpServletResponse resp, String path) {
        Users.setSessionAttribute(req, "path", path);
        if (customAuthenticator != null) {
            resp.sendRedirect(customAuthenticator);
        }
        else {
            resp.sendRedirect("/r/oauth");
        }
    }
}
