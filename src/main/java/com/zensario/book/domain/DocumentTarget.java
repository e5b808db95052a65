/*
 * Names which documents an operation targets and gives each a translated label, with page or
 * document wording chosen by a flag.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

public enum DocumentTarget {
    ALL,
    PUBLISHED,
    SELECTED;

    public final String getLabel() {
        return getLabel(false);
    }

    /**
     * The key is built from the lower-cased name, e.g. PUBLISHED with page set gives
     * "label.page_target_published".
     */
    public final String getLabel(boolean page) {
        if (page) {
            return I18n.translate("label.page_target_" + toString().toLowerCase());
        } else {
            return I18n.translate("label.document_target_" + toString().toLowerCase());
        }
    }

    public final JsonObject toJson(boolean page, JsonMode mode) {
        JsonObject json = new JsonObject();
        json.putString("name", getLabel(page));
        json.putString("value", name());
        return json;
    }

}
