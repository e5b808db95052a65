/*
 * Lists the list-marker styles offered by themes, each with a display label and a CSS list-style
 * keyword, and turns a 1-based item index into its marker text. Counting styles either format the
 * number directly or delegate to the roman, Hangul, consonant and CJK helpers. The four bullet
 * styles ignore the index and return a fixed symbol. getWordKeyword maps each style to a Word
 * numbering format name.
 */
package com.zensario.theme.numbering;

import java.util.HashMap;
import java.util.Map;

/**
 * Numbering/list-marker styles that produce labels or symbols for list items.
 */
public enum NumberStyle {

    NONE("NONE", "none"),

    DECIMAL("1, 2, 3, ...", "decimal"),
    DECIMAL_LEADING_ZERO("01, 02, 03, ...", "decimal-leading-zero"),
    LOWER_ALPHA("a, b, c, ...", "lower-alpha"),
    UPPER_ALPHA("A, B, C, ...", "upper-alpha"),
    LOWER_ROMAN("ⅰ, ⅱ, ⅲ, ...", "lower-roman"),
    UPPER_ROMAN("Ⅰ, Ⅱ, Ⅲ, ...", "upper-roman"),
    HANGUL("가,나, 다,...", "hangul"),
    HANGUL_CONSONANT("ㄱ, ㄴ, ㄷ,...", "hangul-consonant"),
    CJK_IDEOGRAPHIC("一, 二, 三, ...", "cjk-ideographic"),

    DISC("Bullet ●", "disc"),
    CIRCLE("Bullet ○", "circle"),
    SQUARE("Bullet ■", "square"),
    DASH("Dash -", "dash");

    private final String label;
    private final String cssKeyword;
    /**
     * Holds symbols for the four bullet styles only; format reads it just for those cases.
     */
    private static final Map<NumberStyle, String> bulletSymbols = new HashMap<>();

    static {
        bulletSymbols.put(NumberStyle.DISC, "●");
        bulletSymbols.put(NumberStyle.CIRCLE, "○");
        bulletSymbols.put(NumberStyle.SQUARE, "■");
        bulletSymbols.put(NumberStyle.DASH, "-");
    }

    NumberStyle(String label, String cssKeyword) {
        this.label = label;
        this.cssKeyword = cssKeyword;
    }

    public final String getLabel() {
        return label;
    }

    public final String getCssKeyword() {
        return cssKeyword;
    }

    public final String format(int index) {
        switch (this) {
            case DISC, CIRCLE, SQUARE, DASH:
                return bulletSymbols.get(this);

            case DECIMAL_LEADING_ZERO:
                // Pads to two digits: 5 gives "05", while 123 stays "123".
                return String.format("%02d", index);

            case UPPER_ALPHA:
                // Code point 64 + n maps 1 to 'A' and 26 to 'Z'; lower case uses 96 in the same
                // way.
                return Character.toString((char) (64 + toAlphabetIndex(index)));

            case LOWER_ALPHA:
                return Character.toString((char) (96 + toAlphabetIndex(index)));

            case UPPER_ROMAN:
                return RomanNumerals.toRoman(index);

            case LOWER_ROMAN:
                return RomanNumerals.toRoman(index).toLowerCase();

            case HANGUL:
                return HangulNumbering.toHangulLabel(index);

            case HANGUL_CONSONANT:
                return ChosungNumbering.toConsonantLabel(index);

            case CJK_IDEOGRAPHIC:
                return CjkNumbering.toChineseNumeral(index);

            case NONE:
                return "";

            // Reached only by DECIMAL, which prints the index unchanged.
            default:
                return Integer.toString(index);
        }
    }

    // Wraps indexes above 26 back into the range 1..26
    private static int toAlphabetIndex(int index) {
        // 27 gives (26 % 26) + 1 = 1 ('A'), 52 gives 26 ('Z'), and 53 wraps to 1 again.
        return index > 26 ? (index - 1) % 26 + 1 : index;
    }

    public final String getWordKeyword() {
        switch (this) {
            case DISC, CIRCLE, SQUARE, DASH:
                return "bullet";
            case DECIMAL, DECIMAL_LEADING_ZERO:
                return "decimal";
            case UPPER_ALPHA:
                return "upperLetter";
            case LOWER_ALPHA:
                return "lowerLetter";
            case UPPER_ROMAN:
                return "upperRoman";
            case LOWER_ROMAN:
                return "lowerRoman";
            case HANGUL:
                return "ganada";
            case HANGUL_CONSONANT:
                return "chosung";
            // CJK_IDEOGRAPHIC and NONE both fall through to "none".
            default:
                return "none";
        }
    }

}
