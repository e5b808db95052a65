/*
 * Reasons a reader can give, each owning one distinct bit so that several can be stored together
 * in one long mask.
 */
package com.zensario.book.feedback;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.util.AppUtils;

import java.util.Locale;

public enum ReasonType {

    NOT_RELATED_TO_MY_ISSUE(1 << 0),

    TOO_COMPLICATED_EXPLANATIONS(1 << 1),

    SOLUTION_DIDNT_WORK(1 << 2),

    TOO_MUCH_INFORMATION(1 << 3),

    INCORRECT_INFORMATION(1 << 4),

    UNCLEAR_INFORMATION(1 << 5),

    INCOMPLETE_INFORMATION(1 << 6);

    private final long flag;

    private ReasonType(final long flag) {
        this.flag = flag;
    }

    /**
     * Tests the reason's single bit in the mask, e.g. state 17 holds NOT_RELATED_TO_MY_ISSUE (1)
     * and INCORRECT_INFORMATION (16).
     */
    public static boolean hasReason(final long state, final ReasonType type) {
        return AppUtils.hasAllFlags(state, type.flag);
    }

    public final long getType() {
        return this.flag;
    }

    /**
     * Labels use the same label. plus lower-cased name key scheme as FeedbackType.
     */
    public final String getLabel() {
        return I18n.translate("label." + this.toString().toLowerCase());
    }

    public final Object getLabel(final Locale locale) {
        return I18n.translateIn(locale, "label." + this.toString().toLowerCase());
    }

}
