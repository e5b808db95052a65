/*
 * Upgrades themes whose R_MODE is still null. Non-PDF themes get LIGHT mode. Each present NOTE,
 * TIP or CAUTION style is rebuilt as a style tree: the style keeps its own properties and gains a
 * "<type>_label" substyle that takes the properties of the theme's separate label style, minus
 * "label". A theme is saved only if it changed, so a PDF theme without these styles is left alone.
 */
package com.zensario.bootstrap;

import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.theme.StyleReader;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.ThemeMode;

public final class ThemeStyleInitializer {
    public static void register() {
        ModelQueries.forEach(Theme.class,
                condition -> condition.addIsNull("R_MODE"),
                theme -> {
                    boolean modified = false;
                    if (!theme.isPdf()) {
                        theme.setMode(ThemeMode.LIGHT);
                        modified = true;
                    }
                    for (StyleType t : new StyleType[]{ StyleType.NOTE, StyleType.TIP, StyleType.CAUTION }) {
                        if (theme.hasStyle(t)) {
                            JsonObject json = new JsonObject();
                            json.putValue("properties", theme.getStyleByType(t).toJson().getObject("properties"));
                            json.putObject("substyles", substyles -> {
                                // The key is built from the lowercased type name; for example, a
                                // type whose toString is "TIP" gives "tip_label".
                                String key = t.toString().toLowerCase() + "_label";
                                substyles.putObject(key, key_obj -> {
                                    JsonObject properties = theme.getStyle(key).toJson().getObject("properties");
                                    properties.remove("label");
                                    key_obj.putValue("properties", properties);
                                });
                            });
                            // The same lowercased name is passed to StyleReader as the tree's root
                            // name, so the new tree lines up with the style type it replaces.
                            theme.putStyleTree(new StyleReader(t.toString().toLowerCase(), json).build());
                            modified = true;
                        }
                    }
                    if (modified) {
                        theme.save();
                    }
                }
        );
    }
}
