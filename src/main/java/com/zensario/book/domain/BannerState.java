/*
 * Banner on or off state, labelled through the translation keys label.active and label.inactive.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.i18n.I18n;

public enum BannerState {
    ACTIVE, INACTIVE;

    public final String getLabel() {
        return I18n.translate("label." + toString().toLowerCase());
    }
}
