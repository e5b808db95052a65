package com.zensario.base;

import com.zensario.base.domain.Preference;

import org.apache.commons.lang3.StringUtils;

/**
 * The page "/" leads to, from Preference.WELCOME_PAGE: a servlet path stored with its leading "/"
 * (e.g. "/docs") or a full URL. Where several are stored, separated by ";", the first is used.
 */
public final class WelcomePage {

    /**
     * The welcome path or URL; "/" when none is set.
     */
    public String resolveUrl() {
        String value = Preference.WELCOME_PAGE.getString();
        if (StringUtils.isBlank(value)) {
            return "/";
        }
        // "; /docs ;/x" gives "/docs": blank entries are skipped and the entry used is trimmed.
        for (String entry : value.split(";")) {
            if (StringUtils.isNotBlank(entry)) {
                return entry.trim();
            }
        }
        // A value holding only separators, such as ";;", also gives "/".
        return "/";
    }

    /**
     * The stored value as the preference form shows it, or "" when none is set.
     */
    @Override
    public String toString() {
        return StringUtils.defaultString(Preference.WELCOME_PAGE.getString());
    }

}
