/*
 * Holds the shades of one color type, each as a three-slot array: current value, starting hex
 * fallback and an OKLCH string. setValue only writes slot 0, so comparing slot 0 with slot 1 shows
 * whether a shade was customized. The CSS and JSON writers choose which slot to emit from that
 * comparison.
 */
package com.zensario.color;

import com.zensario.base.domain.Preference;
import com.zensario.json.JsonObject;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

public class ColorScheme {

    private final ColorType type;
    /**
     * Insertion order is kept, and it sets the order of the generated CSS and JSON.
     */
    private final Map<String, String[]> shades = new LinkedHashMap<>();

    public ColorScheme(final ColorType type) {
        this.type = type;
    }

    public final ColorType getType() {
        return this.type;
    }

    private String getValue(final String key) {
        return this.shades.get(key)[0];
    }

    public final String getPrimary() {
        return getShade(500);
    }

    /**
     * For an unknown shade the map returns null and the array access throws NullPointerException;
     * setValue and isCustomized behave the same way.
     */
    public final String getShade(final int key) {
        return getValue(Integer.toString(key));
    }

    public final String getFallback(final int key) {
        return this.shades.get(Integer.toString(key))[1];
    }

    /**
     * Types marked by isLight get dark grey text and all others get white; getTextAwtColor mirrors
     * this.
     */
    public final String getTextColor() {
        return this.type.isLight() ? "rgb(61, 61, 61)" : "white";
    }

    public final Color getTextAwtColor() {
        return this.type.isLight() ? new Color(61, 61, 61) : Color.WHITE;
    }

    public final String getKey() {
        // DEEP_PURPLE becomes "deep-purple", as in --color-deep-purple-500.
        return this.type.toString().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    public final void setValue(final String key, final String value) {
        this.shades.get(key)[0] = value;
    }

    public final boolean isCustomized(final String key) {
        final String[] values = this.shades.get(key);
        if (!values[0].equals(values[1])) {
            return true;
        }
        return false;
    }

    /**
     * For a BLUE scheme and key "accent", each shade gives "--accent-500: var(--color-blue-500);"
     * and the output ends with "--accent-text-color: white;".
     */
    public final String toCssVariables(final String key) {
        final String theme = key.replace("_", "-");
        final StringBuilder css = new StringBuilder();

        this.shades.forEach((k, v) -> {
            css.append(String.format("--%s-%s: var(--color-%s-%s);", theme, k, this.getKey(), k));
        });

        css.append(String.format("--%s-text-color: %s;", theme, this.getTextColor()));
        return css.toString();
    }

    public final String toCssDeclarations() {
        final StringBuilder css = new StringBuilder();

        // An uncustomized shade emits its OKLCH string when the preference is on and its hex
        // fallback otherwise; a customized shade emits the user's value in both cases.
        if (Preference.ENABLE_OKLCH.isTrue()) {
            shades.forEach((k, v) -> {
                css.append(String.format("--color-%s-%s: %s;",
                        this.getKey(), k, this.isCustomized(k) ? v[0] : v[2]));
            });
        } else {
            shades.forEach((k, v) -> {
                css.append(String.format("--color-%s-%s: %s;",
                        this.getKey(), k, this.isCustomized(k) ? v[0] : v[1]));
            });
        }

        return css.toString();
    }

    public final JsonObject toJson() {
        final JsonObject o = new JsonObject();
        this.shades.forEach((k, v) -> {
            o.putString(k, v[0]);
        });
        o.putString("text", this.getTextColor());
        return o;
    }

    public final Color toAwtColor(final int key) {
        try {
            // Decodes the hex fallback of shade 500 and returns null when it is not a valid color.
            return Color.decode(getFallback(500));
        } catch (NumberFormatException e) {
            ColorRegistry.logger.log(Level.WARNING, "Invalid color key: " + 500, e);
            return null;
        }
    }

    public final void putShade(final String key, final String[] value) {
        this.shades.put(key, value);
    }

    /**
     * Returns the live map; the loader copies its entries into alias schemes, so both schemes
     * share the same arrays.
     */
    public final Map<String, String[]> getShades() {
        return shades;
    }

    public final void putAllShades(final Map<String, String[]> m) {
        this.shades.putAll(m);
    }
}
