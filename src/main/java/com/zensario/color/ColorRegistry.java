/*
 * Keeps one ColorScheme per ColorType. The map is built once at class load from the configured
 * color system, then user colors from preferences are laid over it. getScheme serves all lookups
 * and falls back to the UI color when a type has no scheme. rootCss joins every scheme's custom
 * properties into one :root rule, and load can be called again to rebuild the same map in place.
 */
package com.zensario.color;

import com.zensario.base.domain.Preference;
import com.zensario.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ColorRegistry {

    static final Logger logger = Logger.getLogger(ColorRegistry.class.getName());
    private static final Map<ColorType, ColorScheme> schemes;

    static {
        schemes = new HashMap<>();
        load();
    }

    public static String rootCss() {
        final StringBuilder sb = new StringBuilder();
        sb.append(":root{");
        for (ColorType t : ColorType.values()) {
            sb.append(getScheme(t).toCssDeclarations());
        }
        sb.append("}");
        return sb.toString();
    }

    public static void load() {

        // load the colors of the configured color system
        schemes.clear();
        schemes.putAll(ColorSchemeLoader.load(ColorSystem.valueOf(Preference.COLOR_SYSTEM.getString())));

        // override with custom colors
        try {
            // Overrides are read as type name to shade-to-value objects. An unknown type or shade
            // throws and stops the loop, but overrides applied before it stay in place.
            final JsonObject jsonColors = Preference.COLORS.getJsonObject();
            jsonColors.getKeys().forEach(type -> {
                final ColorScheme scheme = schemes.get(ColorType.valueOf(type));
                final JsonObject jsonColor = jsonColors.getObject(type);
                jsonColor.getKeys().forEach(shade -> {
                    scheme.setValue(shade, jsonColor.getString(shade));
                });
            });
        } catch (Throwable e) {
            // custom colors are skipped on any error
        }

    }

    public static ColorScheme getScheme(String name) {
        // Names must match constant names exactly; a blank or unknown name resolves to BLUE.
        return getScheme(ColorType.get(name, ColorType.BLUE));
    }

    public static ColorScheme getScheme(ColorType type) {
        // A type with no scheme is replaced by the UI_COLOR preference, or by BLUE when that
        // preference names no type.
        if (!schemes.containsKey(type)) {
            type = ColorType.get(Preference.UI_COLOR.getValue(), ColorType.BLUE);
        }
        return schemes.get(type);
    }

    /**
     * Uses shade 500 as background and the scheme's contrasting text color, and returns null for a
     * null color.
     */
    public static String backgroundStyle(final String color) {
        if (color == null) {
            return null;
        }

        try {
            final ColorScheme scheme = ColorRegistry.getScheme(color);
            return String.format("background-color: %s; color: %s;",
                    scheme.getShade(500),
                    scheme.getTextColor());
        } catch (IllegalArgumentException e) {
            logger.log(Level.WARNING, "Invalid color type: " + color, e);
            return null;
        }
    }

    private ColorRegistry() {}
}
