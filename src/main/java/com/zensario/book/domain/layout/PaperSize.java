/*
 * Lists the selectable paper sizes; each one serializes to JSON with its constant name as id and a
 * label translated from the key "label.page_size_" plus the lowercased name.
 */
package com.zensario.book.domain.layout;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;

public enum PaperSize {

    A3, A4, A5, Letter, Legal, Executive;

    public final String i18n() {
        return I18n.translate("label.page_size_" + name().toLowerCase());
    }

    public final JsonObject toJson() {
        JsonObject jo = new JsonObject();
        jo.putString("id", name());
        jo.putString("name", i18n());
        return jo;
    }

}
