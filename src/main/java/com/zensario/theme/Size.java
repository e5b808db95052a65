/*
 * Lists five sizes from XS to XL and exposes them as a JSON array of translated name and value
 * pairs.
 */
package com.zensario.theme;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

public enum Size
{
    XS,
    SM,
    MD,
    LG,
    XL;

    public static JsonArray getValues()
    {
        final JsonArray array = new JsonArray();

        for (final Size size : values())
        {
            array.addObject(object ->
            {
                // MD gives the value "md" and the label key "label.size_md", and entries follow
                // declaration order.
                final String value = size.toString().toLowerCase();

                object.putString("name", I18n.translate("label.size_" + value));
                object.putString("value", value);
            });
        }

        return array;
    }
}
