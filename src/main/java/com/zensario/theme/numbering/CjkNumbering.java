/*
 * Builds Chinese numerals from hundreds, tens and units, writing 零 when the tens digit is missing
 * between hundreds and units.
 */
package com.zensario.theme.numbering;

/**
 * Convert an integer to a Chinese (CJK) numeral string.
 */
public final class CjkNumbering {

    private static final String[] digits = {
            "", "一", "二", "三", "四", "五", "六", "七", "八", "九"
    };

    /**
     * Returns a Chinese numeral string for a non-negative integer.
     */
    public static String toChineseNumeral(long index) {
        // 10 needs its own case: the tens step below only runs above 10, so 10 would otherwise
        // produce an empty string.
        if (index == 0) {
            return "";
        } else if (index == 10) {
            return "十";
        } else if (index == 100) {
            return "一百";
        }

        StringBuilder result = new StringBuilder();

        if (index > 99)  {
            result.append(digits[ (int) index / 100 ]);
            result.append("百");
        }

        if (index > 10) {
            int tensDigit = (int) (index % 100) / 10;
            // Worked examples: 15 gives 十五 (a tens digit of 1 writes no 一), 20 gives 二十, 105 gives
            // 一百零五, and 200 gives 二百.
            if (tensDigit > 0) {
                if (tensDigit > 1) { result.append(digits[tensDigit]); }
                result.append("十");
            } else {
                if ((int) (index % 100) != 0) { result.append("零"); }
            }
        }

        if (index > 0) {
            result.append(digits[(int)(index % 10)]);
        }

        return result.toString();
    }

}
