/*
 * Lists border styles and turns each into a label-and-value JSON pair. Only four of them are
 * marked supported.
 */
package com.zensario.theme;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;

public enum BorderStyleType
{
    NONE,
    SOLID,
    DOTTED,
    DASHED,
    DOUBLE,
    GROOVE,
    RIDGE,
    INSET,
    OUTSET;

    /**
     * NONE, GROOVE, RIDGE, INSET and OUTSET report false.
     */
    public final boolean supported()
    {
        return this == SOLID
            || this == DOTTED
            || this == DASHED
            || this == DOUBLE;
    }

    public final JsonObject toJson()
    {
        final JsonObject object = new JsonObject();
        // DASHED gives the value "dashed" and the label key "label.dashed".
        final String s = name().toLowerCase();

        object.putString("name", I18n.translate("label." + s));
        object.putString("value", s);

        return object;
    }
}
