package com.zensario.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses CSS colour functions. {@link #COLOR_PARSER} is the shared instance.
 */
public final class ColorUtil {

    public static final ColorUtil COLOR_PARSER = new ColorUtil();

    /**
     * Separators may be commas or whitespace; an alpha after ',' or '/' is accepted but not
     * returned.
     */
    private static final Pattern RGB = Pattern.compile(
            "\\s*rgba?\\(\\s*(\\d{1,3})\\s*[,\\s]\\s*(\\d{1,3})\\s*[,\\s]\\s*(\\d{1,3})\\s*(?:[,/]\\s*[\\d.]+%?\\s*)?\\)\\s*",
            Pattern.CASE_INSENSITIVE);

    private ColorUtil() {
    }

    /**
     * The red, green and blue of "rgb(r, g, b)" or "rgba(r, g, b, a)" (each clamped to 0..255), or
     * null for any other text.
     */
    public final int[] parseRgb(String value) {
        if (value == null) {
            return null;
        }
        Matcher m = RGB.matcher(value);
        if (!m.matches()) {
            return null;
        }
        int[] rgb = new int[3];
        for (int i = 0; i < 3; i++) {
            // Three digits allow up to 999, so larger values are capped, not rejected: rgb(300, 0,
            // 0) gives 255.
            rgb[i] = Math.min(255, Integer.parseInt(m.group(i + 1)));
        }
        return rgb;
    }
}
