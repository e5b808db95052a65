/*
 * Completes a login by settling the user's locale and then storing the user as the current user
 * for the request.
 */
package com.zensario.signon;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.i18n.LocaleResolver;
import com.zensario.util.AppUtils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Common login procedure
 */
public final class LoginSession {
    // HTTP messaging
    private final HttpServletRequest request;
    private final HttpServletResponse response;

    // Constructor
    public LoginSession(HttpServletRequest req, HttpServletResponse resp) {
        this.request = req;
        this.response = resp;
    }

    // Login
    public final void login(User user, boolean services) {
        // incrementVersion is called only when hasHomeApp is true, because && short-circuits. When
        // both hold, the locale is forced to Korean; otherwise a user without a locale gets one
        // resolved from the request, and an existing locale is kept.
        if (AppUtils.hasHomeApp() && user.incrementVersion()) {
            user.setLocale(Locale.KOREAN);
        } else if (!user.hasLocale()) {
            user.setLocale(LocaleResolver.localeFromRequest(request));
        }
        // Set session
        Users.setCurrentUser(request, user);
    }
}
