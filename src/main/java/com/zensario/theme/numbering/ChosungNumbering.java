package com.zensario.theme.numbering;

/**
 * Convert an integer index into a Hangul consonant label.
 */
public final class ChosungNumbering {

    private static final String[] consonants = {
            "ㄱ", "ㄴ", "ㄷ", "ㄹ", "ㅁ", "ㅂ", "ㅅ", "ㅇ", "ㅈ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ"
    };

    private static final int consonantCount = consonants.length;

    /**
     * Converts a non-negative integer to a Korean consonant label sequence. Uses a positional base
     * for consonants.
     */
    public static String toConsonantLabel(long index) {
        // Zero yields an empty label.
        if (index == 0) { return ""; }

        StringBuilder label = new StringBuilder();

        do {
            // Same bijective base-14 scheme as HangulNumbering: 14 gives "ㅎ", 15 gives "ㄱㄱ".
            index--;
            label.insert(0, consonants[ (int) index % consonantCount ]);
            index /= consonantCount;
        } while (index != 0);

        return label.toString();
    }

}
