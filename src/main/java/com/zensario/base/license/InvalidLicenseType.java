/*
 * Lists the reasons a license can be rejected, each tied to an i18n message key that getMsg
 * translates at call time. NULL carries an empty key.
 */
package com.zensario.base.license;

import com.zensario.base.tool.i18n.I18n;

public enum InvalidLicenseType {

    NULL(""),
    EXCEED_USER_LIMIT("message.exceed_user_limit"),
    EXCEED_BOOK_LIMIT("message.exceed_book_limit"),
    TRIAL_PERIOD_END("message.trial_period_end"),
    ROLE_NOT_EXISTS("message.role_does_not_exists");

    private final String msgKey;

    InvalidLicenseType(final String msgKey) {
        this.msgKey = msgKey;
    }

    public final String getMsg() {
        return I18n.translate(this.msgKey);
    }
}
