package com.zensario.util;

/**
 * Font style names as the themes use them: "normal", "italic", "bold", "bold_italic". Reached
 * through {@code AppUtils.fontStyles}.
 */
public final class FontStyles {

    FontStyles() {
    }

    /**
     * The theme font style for CSS-like font-style and font-weight values, e.g. ("italic", "bold")
     * gives "bold_italic". A font-style that is already a theme style ("bold", "bold_italic") is kept.
     */
    public final String toFontStyle(String fontStyle, String fontWeight) {
        String style = fontStyle == null ? "" : fontStyle.trim().toLowerCase();
        String weight = fontWeight == null ? "" : fontWeight.trim().toLowerCase();
        // contains() lets a theme style such as "bold_italic" pass through unchanged. Numeric
        // weights of 600 or more count as bold, e.g. "700", and so does "bolder".
        boolean bold = style.contains("bold") || weight.equals("bold") || weight.equals("bolder")
                || (weight.matches("\\d+") && Integer.parseInt(weight) >= 600);
        boolean italic = style.contains("italic") || style.contains("oblique");
        if (bold && italic) return "bold_italic";
        if (bold) return "bold";
        if (italic) return "italic";
        return "normal";
    }
}
