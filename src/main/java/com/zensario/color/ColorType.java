/*
 * Lists every color name the UI can use and maps preferences and free-form names onto them,
 * falling back to a default instead of failing. Scheme lookup is delegated to ColorRegistry.
 * isLight sets each type's text contrast, and support tells which color systems load a type
 * natively.
 */
package com.zensario.color;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.text.TextUtils;
import com.zensario.json.JsonObject;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public enum ColorType {

    RED, ORANGE, DEEP_ORANGE, AMBER,
    YELLOW, LIME, GREEN, LIGHT_GREEN,
    EMERALD, TEAL, CYAN, SKY,
    BLUE, LIGHT_BLUE, INDIGO,
    VIOLET, PURPLE, DEEP_PURPLE, FUCHSIA,
    PINK, ROSE,
    BROWN, SLATE, GRAY, GREY,
    BLUE_GREY, ZINC, NEUTRAL, STONE,
    BLACK, WHITE;

    private static final Logger logger = Logger.getLogger(ColorType.class.getName());

    /**
     * Keys are constant names such as "DEEP_PURPLE", each holding that scheme's shades and text
     * color.
     */
    public static JsonObject all() {
        final JsonObject o = new JsonObject();

        for (ColorType type : values()) {
            o.putValue(type.toString(), ColorRegistry.getScheme(type).toJson());
        }
        return o;
    }

    /**
     * Falls back to INDIGO, after logging, when the UI_COLOR preference is not a constant name;
     * getAccent does the same for the accent preference.
     */
    public static ColorScheme get() {
        ColorType t = ColorType.INDIGO;
        try {
            t = ColorType.valueOf(Preference.UI_COLOR.getString());
        } catch (Throwable e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return ColorRegistry.getScheme(t);
    }

    public static ColorScheme getAccent() {
        ColorType t = ColorType.INDIGO;
        try {
            t = ColorType.valueOf(Preference.UI_ACCENT_COLOR.getString());
        } catch (Throwable e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return ColorRegistry.getScheme(t);
    }

    public static ColorType get(String color) {
        return get(color, LIGHT_BLUE);
    }

    /**
     * Matching is exact and case-sensitive, so "blue" returns the default. Blank input returns it
     * silently, while other unknown names are logged first.
     */
    public static ColorType get(String color, ColorType defaultColor) {
        if (StringUtils.isNotBlank(color)) {
            try {
                color = valueOf(color).toString();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                return defaultColor;
            }
        } else {
            return defaultColor;
        }
        return ColorType.valueOf(color);
    }

    /**
     * Also returns false for null, since valueOf throws for a null name.
     */
    public static boolean supported(String name) {
        try {
            valueOf(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public final String getKey() {
        return this.toString().toLowerCase(Locale.ROOT).replace("_", "-");
    }

    public final String getName() {
        return TextUtils.enumLabel(this);
    }

    public final boolean isLight() {
        switch (this) {
            case AMBER:
            case LIME:
            case WHITE:
            case YELLOW:
                return true;
            default:
                return false;
        }
    }

    public final boolean support(final ColorSystem system) {

        // The names rejected here are exactly the alias keys the loader fills for Material and
        // Muted; BLACK and WHITE count as supported in every system.
        if (system == ColorSystem.MATERIAL || system == ColorSystem.MUTED) {
            switch (this) {
                case SKY:
                case ROSE:
                case EMERALD:
                case FUCHSIA:
                case NEUTRAL:
                case SLATE:
                case GRAY:
                case ZINC:
                case STONE:
                case VIOLET:
                    return false;
                default:
                    break;
            }
        } else if (system == ColorSystem.TAILWINDCSS) {
            switch (this) {
                case BROWN:
                case GREY:
                case BLUE_GREY:
                case DEEP_PURPLE:
                case DEEP_ORANGE:
                case LIGHT_BLUE:
                case LIGHT_GREEN:
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    public final String toCss() {
        return toCss(500);
    }

    /**
     * Builds a text-color declaration for the given shade, with toCss() using shade 500, and puts
     * the lower-cased display label in the variable name.
     */
    public final String toCss(final int key) {
        return String.format("color: var(--color-%s-%s);", getName().toLowerCase(Locale.ROOT), key);
    }
}
