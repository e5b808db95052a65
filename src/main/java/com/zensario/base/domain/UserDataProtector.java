/*
 * Records when a user's data was marked protected and later decides, once per mark, whether that
 * protection has lapsed. The mark is a millisecond timestamp in the user's preferences that is
 * removed on the first check that finds it. Expiry is reported only when
 * AppUtils.isUserDataProtected() holds.
 */
package com.zensario.base.domain;

import com.zensario.base.controller.ViewResult;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

public final class UserDataProtector {
    public static void markDataProtected(User user) {
        user.setPreference("USER_DATA_PROTECTED", Long.toString(System.currentTimeMillis()));
    }

    public static boolean isProtectionExpired(User user) {
        if (AppUtils.isUserDataProtected()) {
            String value;

            if ((value = user.getPreference("USER_DATA_PROTECTED")) != null) {
                // The mark is consumed here whether or not it has expired, so a second check
                // without a new mark reports expired.
                user.removePreference("USER_DATA_PROTECTED");

                // Expired after 10 seconds: a mark made at 1000 ms and checked at 12000 ms is
                // older than 2000, so it returns true.
                if (Long.parseLong(value) < System.currentTimeMillis() - (10 * 1000)) {
                    return true;
                }
            } else {
                return true;
            }
        }

        return false;
    }

    public static ViewResult createProtectedMessage(String message) {
        return new ViewResult(" UserDataProtector", new JsonObject("title", I18n.translate(message)));
    }
}
