/*
 * Lists five gap widths, from very tight to very wide, and exposes them as a JSON array of
 * translated name and value pairs.
 */
package com.zensario.theme;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

public enum Gap
{
    VERY_TIGHT,
    TIGHT,
    NORMAL,
    WIDE,
    VERY_WIDE;

    public static JsonArray getValues()
    {
        final JsonArray array = new JsonArray();

        for (final Gap gap : values())
        {
            array.addObject(object ->
            {
                // VERY_WIDE gives the value "very_wide" and the label key "label.gap_very_wide".
                // Entries follow declaration order.
                final String value = gap.toString().toLowerCase();

                object.putString("name", I18n.translate("label.gap_" + value));
                object.putString("value", value);
            });
        }

        return array;
    }
}
