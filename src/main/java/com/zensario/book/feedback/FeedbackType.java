/*
 * Feedback kinds: one change-request kind plus five helpfulness ratings, with labels translated
 * from keys built from the constant name.
 */
package com.zensario.book.feedback;

import com.zensario.base.tool.i18n.I18n;

import java.util.Locale;

public enum FeedbackType {

    CHANGE_REQUEST,

    NOT_AT_ALL_HELPFUL,

    NOT_VERY_HELPFUL,

    SOMEWHAT_HELPFUL,

    VERY_HELPFUL,

    EXTREMELY_HELPFUL;

    /**
     * Only the ratings, from least to most helpful; CHANGE_REQUEST is left out.
     */
    public static FeedbackType[] getValues() {
        return new FeedbackType[] {
                NOT_AT_ALL_HELPFUL,
                NOT_VERY_HELPFUL,
                SOMEWHAT_HELPFUL,
                VERY_HELPFUL,
                EXTREMELY_HELPFUL
        };
    }

    public final String getLabel() {
        // The key is label. plus the lower-cased name, e.g. label.very_helpful.
        return I18n.translate("label." + this.toString().toLowerCase());
    }

    public final String getLabel(final Locale locale) {
        return I18n.translateIn(locale, "label." + this.toString().toLowerCase());
    }

}
