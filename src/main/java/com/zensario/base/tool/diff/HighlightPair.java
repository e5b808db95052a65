/*
 * Holds the highlighted old and new markup, reworked so that no span crosses a line break.
 */
package com.zensario.base.tool.diff;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

final class HighlightPair {

    private final CharSequence left;
    private final CharSequence right;

    HighlightPair(CharSequence left, CharSequence right) {
        this.left = wrapSegments(left, "<span class='deleted'>");
        this.right = wrapSegments(right, "<span class='added'>");
    }

    /**
     * Copies the text up to each opening tag and takes the span up to the next "</span>", which is
     * seven characters long. The span is then closed and reopened around every newline inside it.
     * For example, "<span class='added'>a\nb</span>" becomes "<span class='added'>a</span>\n<span
     * class='added'>b</span>".
     */
    private CharSequence wrapSegments(CharSequence src, String start) {
        StringBuilder result = new StringBuilder();
        String val = src.toString();
        int s = Strings.CS.indexOf(val, start);
        while (s != -1) {
            result.append(StringUtils.substring(val, 0, s));
            int e = Strings.CS.indexOf(val, "</span>");
            String content = StringUtils.substring(val, s, e + 7);
            result.append(replaceNewlines(content, start));
            val = StringUtils.substring(val, e + 7);
            s = Strings.CS.indexOf(val, start);
        }
        result.append(val);
        return result;
    }

    private static String replaceNewlines(String content, String start) {
        return Strings.CS.replace(content, "\n", "</span>\n" + start);
    }

    final CharSequence getLeft() {
        return left;
    }

    final CharSequence getRight() {
        return right;
    }

}
