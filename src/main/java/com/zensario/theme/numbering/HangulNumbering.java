package com.zensario.theme.numbering;

/**
 * Convert an integer index into a Korean Hangul syllable numbering label.
 */
public final class HangulNumbering {

    private static final String[] syllables = {
            "가", "나", "다", "라", "마", "바", "사", "아", "자", "차", "카", "타", "파", "하"
    };

    private static final int syllableCount = syllables.length;

    /**
     * Converts a non-negative integer to a Hangul label. Uses a positional system equivalent to an
     * "alphabet" style numbering but using syllables instead of characters.
     */
    public static String toHangulLabel(long index) {
        // Zero yields an empty label; negative input is not supported.
        if (index == 0) { return ""; }

        StringBuilder label = new StringBuilder();

        do {
            // Bijective base 14: decrementing first means there is no zero digit. 1 gives "가", 14
            // gives "하", 15 gives "가가".
            index--;
            label.insert(0, syllables[ (int) index % syllableCount ]);
            index /= syllableCount;
        } while (index != 0);

        return label.toString();
    }

}
