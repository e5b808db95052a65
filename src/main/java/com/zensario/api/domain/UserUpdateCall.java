/*
 * Overwrites the name and email of an existing user, and its locale and time zone when those are
 * given. The user is saved only if every check passes.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.util.AppUtils;

import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * API - Update an existing user
 */
public class UserUpdateCall extends ApiRequestHandler {

    @Override
    public void execute() {
        checkParameter("userId", true, 30);
        checkParameter("name", true, 100);
        checkParameter("email", true, 320);
        checkParameter("locale", false, 100);
        checkParameter("timeZone", false, 100);

        if (hasErrors()) {
            return;
        }
        User user;
        if ((user = Users.findByUserid(getParameter("userId"))) == null) {
            addError(ErrorType.USER_NOT_EXIST);
            return;
        }

        user.setName(getParameter("name"));
        user.setEmail(getParameter("email"));

        // locale
        String locale;
        // An absent locale leaves the current one. An unsupported locale records an error, and the
        // second hasErrors check keeps the half-changed user from being saved.
        if ((locale = getParameter("locale")) != null) {
            if (AppUtils.isSupportedLanguage(locale)) {
                user.setLocale(new Locale(locale));
            } else {
                addError(ErrorType.UNSUPPORTED_LOCALE);
            }
        }

        // time zone
        String timeZone;
        // A blank time zone keeps the current one, while an id that TimeZone.getTimeZone does not
        // recognise becomes GMT.
        if (StringUtils.isNotBlank(timeZone = getParameter("timeZone"))) {
            user.setTimeZone(TimeZone.getTimeZone(timeZone));
        }

        if (hasErrors()) {
            return;
        }

        user.save();
    }
}
