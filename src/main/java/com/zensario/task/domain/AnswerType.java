package com.zensario.task.domain;

import com.zensario.base.tool.i18n.I18n;

/**
 * Type of answer related to {@link Answer} class.
 */
public enum AnswerType {
    /**
     * Lower-cased names serve as i18n keys, e.g. NOTE maps to "label.note".
     */
    ANSWER,
    NOTE,
    INFORMATION_TRANSFER,
    COLLABORATION_REQUEST,
    ASSIGNMENT_REQUEST;

    /**
     * Return a localized name for the answer type.
     *
     * @return a localized name.
     */
    public final String getName() {
        return I18n.translate("label." + getKey());
    }

    /**
     * Return a flag indicating if the answer type is a dialog.
     *
     * @return a true if the answer type is a dialog.
     */
    public final boolean isDialog() {
        // Only the three request types count as dialogs. Their users are stored in the answer JSON
        // under "dialog.users".
        return (this == INFORMATION_TRANSFER ||
                this == COLLABORATION_REQUEST ||
                this == ASSIGNMENT_REQUEST);
    }

    /**
     * Return a key string for the enum value.
     *
     * @return a keystring.
     */
    public final String getKey() {
        return toString().toLowerCase();
    }

}
