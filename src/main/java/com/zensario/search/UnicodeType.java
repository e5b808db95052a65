package com.zensario.search;

/**
 * Classifies a character into the script groups the tokenizer splits on; UNKNOWN covers every char
 * outside the listed ranges.
 */
public enum UnicodeType {

    UNKNOWN,
    SYMBOLS,
    DIGITS,
    LATIN,
    HANGUL,
    HIRAGANA,
    KATAKANA,
    CJK,
    ;

    /**
     * Only the first char decides the type of the whole string; null or empty gives UNKNOWN.
     */
    public static UnicodeType find (String text) {
        return (text == null || text.isEmpty())
            ? UnicodeType.UNKNOWN
            : UnicodeType.find (text.charAt (0));
    }

    /**
     * Checks run in ascending order up to U+024F, so each bound assumes every lower char has
     * already returned.
     */
    public static UnicodeType find (char c) {
        if  (c <= '/')
            return UnicodeType.SYMBOLS;

        // 0x30-0x39 digits
        if (c <= '9')
            return UnicodeType.DIGITS;

        // main symbols before A-Z
        if (c <= '@')
            return UnicodeType.SYMBOLS;

        // latin uppercase
        if (c <= 'Z')
            return UnicodeType.LATIN;

        // main symbols before a-z
        if (c <= '`')
            return UnicodeType.SYMBOLS;

        // latin lowercase
        if (c <= 'z')
            return UnicodeType.LATIN;

        // remaining ASCII symbols and Latin-1 punctuation
        if (c <= '\u00bf')
            return UnicodeType.SYMBOLS;

        // Latin-1 letters
        if (c <= '\u00d6')
            return UnicodeType.LATIN;

        // multiplication sign
        if  (c == '\u00d7')
            return UnicodeType.SYMBOLS;

        // Latin-1 letters
        if  (c <= '\u00f6')
            return UnicodeType.LATIN;

        // division sign
        if  (c == '\u00f7')
            return UnicodeType.SYMBOLS;

        // Latin-1 letters, Latin Extended-A and -B
        if  (c <= '\u024f')
            return UnicodeType.LATIN;

        // Latin Extended Additional
        if  (c >= '\u1e00' && c <= '\u1eff')
            return UnicodeType.LATIN;

        // Latin Extended-C
        if  (c >= '\u2c60' && c <= '\u2c7f')
            return UnicodeType.LATIN;

        // Latin Extended-D
        if  (c >= '\ua720' && c <= '\ua7ff')
            return UnicodeType.LATIN;

        // Latin Extended-E
        if  (c >= '\uab30' && c <= '\uab65')
            return UnicodeType.LATIN;

        // Hangul syllables
        if  (c >= '\uac00' && c <= '\ud7af')
            return UnicodeType.HANGUL;

        // katakana middle dot
        if  (c == '\u30fb')
            return UnicodeType.SYMBOLS;

        // hiragana
        if  (c >= '\u3040' && c <= '\u309f')
            return UnicodeType.HIRAGANA;

        // katakana
        if  (c >= '\u30a0' && c <= '\u30ff')
            return UnicodeType.KATAKANA;

        // katakana phonetic extensions
        if  (c >= '\u31f0' && c <= '\u31ff')
            return UnicodeType.KATAKANA;

        // CJK extension A
        if  (c >= '\u3400' && c <= '\u4db5')
            return UnicodeType.CJK;

        // CJK unified ideographs
        if  (c >= '\u4e00' && c <= '\u9fd5')
            return UnicodeType.CJK;

        // Reached by chars outside every range, including surrogates, so supplementary-plane
        // characters never form tokens.
        return UnicodeType.UNKNOWN;
    }

    /**
     * Only letters and digits become tokens; SYMBOLS and UNKNOWN act as separators.
     */
    final boolean isIndexable () {
        return this != UnicodeType.UNKNOWN
            && this != UnicodeType.SYMBOLS;
    }
}
