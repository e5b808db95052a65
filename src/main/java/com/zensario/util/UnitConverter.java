package com.zensario.util;

import java.awt.Color;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * CSS-like lengths, numbers and colours of layout and style properties: points, EMUs (Word
 * drawing units) and hex colours. Lengths without a unit are CSS pixels (96 per inch).
 */
public final class UnitConverter {

    /**
     * 72 points per inch over 96 pixels per inch, so 1 px is 0.75 pt and "16px" gives 12 pt.
     */
    private static final float POINTS_PER_PX = 72f / 96f;

    private UnitConverter() {
    }

    /** The number of a length without its unit, e.g. "1.5rem" gives 1.5 and "100px" gives 100; 0 when blank or not a number. */
    public static float parseLength(String value) {
        if (StringUtils.isBlank(value)) {
            return 0f;
        }
        // The first pass stops at an "e" or "E", which may belong to an exponent, and the second
        // removes the letters left over: "1.5rem" becomes "1.5re", then "1.5". "1e3px" becomes
        // "1e3", which gives 1000.
        String number = value.trim().replaceAll("[^0-9.+\\-eE]+$", "").replaceAll("[a-zA-Z%]+$", "");
        try {
            return Float.parseFloat(number);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /** A whole length such as a border width ("1px" gives 1), or the default when blank or not a number. */
    public static int parseWidth(String value, int defaultValue) {
        // Only a plain number with an optional unit passes, so "1px solid" or "1e3" gives the
        // default, not a number.
        if (StringUtils.isBlank(value) || !value.trim().matches("[+-]?[0-9.]+[a-zA-Z%]*")) {
            return defaultValue;
        }
        // Rounds half up, so "1.5px" gives 2.
        return Math.round(parseLength(value));
    }

    /**
     * The whole trimmed text must be an integer, so "12px" gives the default.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A length in points: pt, px (also no unit), in, cm, mm, pc, and em/rem (16 px each); 0 when
     * blank or not a number.
     */
    public static float toPoints(String value) {
        if (StringUtils.isBlank(value)) {
            return 0f;
        }
        String text = value.trim().toLowerCase(Locale.ROOT);
        float number = parseLength(text);
        if (text.endsWith("pt")) return number;
        // An em is always 16 px here, whatever the font size, so "1em" is 12 pt.
        if (text.endsWith("rem") || text.endsWith("em")) return number * 16 * POINTS_PER_PX;
        if (text.endsWith("in")) return number * 72f;
        if (text.endsWith("cm")) return number * 72f / 2.54f;
        if (text.endsWith("mm")) return number * 72f / 25.4f;
        if (text.endsWith("pc")) return number * 12f;
        // Pixels, no unit and any unit not listed above (such as "%") all land here, so "50%"
        // gives 37.5 pt.
        return number * POINTS_PER_PX;
    }

    /** A length in EMUs (12700 per point). */
    public static long toEmu(String value) {
        // 12700 EMUs per point, so "1in" is 72 pt, which is 914400 EMUs.
        return Math.round(toPoints(value) * 12700d);
    }

    /** A colour as six upper-case hex digits without "#", e.g. "FF0000"; null for null. */
    public static String toHex(Color color) {
        if (color == null) {
            return null;
        }
        // %02X keeps leading zeros, so (0, 10, 255) gives "000AFF". Alpha is dropped.
        return String.format("%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }

    /** A colour from "#RGB", "#RRGGBB", "rgb(...)" or a hex value without "#", else the default. */
    public static Color parseColor(String value, Color defaultValue) {
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        String text = value.trim();
        // The ColorUtil parser is tried first; a non-null result is read as red, green and blue.
        int[] rgb = ColorUtil.COLOR_PARSER.parseRgb(text);
        if (rgb != null) {
            return new Color(rgb[0], rgb[1], rgb[2]);
        }
        String hex = text.startsWith("#") ? text.substring(1) : text;
        if (hex.length() == 3) {
            // Each digit is doubled, so "#F0A" becomes "FF00AA".
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        }
        if (hex.matches("[0-9a-fA-F]{6}")) {
            // Only six digits are accepted and give an opaque colour. Any other length, such as
            // eight digits with alpha, gives the default.
            return new Color(Integer.parseInt(hex, 16));
        }
        return defaultValue;
    }
}
