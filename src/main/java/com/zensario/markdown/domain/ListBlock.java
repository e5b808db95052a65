/*
 * Converts Markdown list lines into a prefix notation: '#' marks an ordered list and '*' an
 * unordered one, and the mark is repeated once per nesting level. Lines that do not match the item
 * pattern are dropped.
 */
package com.zensario.markdown.domain;

import com.zensario.theme.StyleType;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ListBlock extends MarkdownBlock {

    /**
     * The groups are the leading indent, the marker (a number with a dot, or *, + or -) and the
     * item text.
     */
    private static final Pattern LIST_ITEM_PATTERN = Pattern.compile("^(\\s*)(\\d+\\.|[*+-])\\s+(.*)$");

    ListBlock(StyleType style, List<String> lines) {
        super(style);

        // The block's style, not each line's marker, decides the prefix, so "- a" in an
        // ORDERED_LIST block becomes "# a".
        boolean ordered = style == StyleType.ORDERED_LIST;

        StringBuilder sb = new StringBuilder();

        for (String line : lines) {
            Matcher m = LIST_ITEM_PATTERN.matcher(line);
            if (m.matches()) {
                int indent = m.group(1).length();
                int levelOrder;
                // Indent 0 is level 1, an indent of 1 to 2 characters is level 2, and anything
                // deeper is level 3; a tab counts as one character. For example, "  1. Step" gives
                // "## Step", and "   - x" in an unordered block gives "*** x".
                if (indent == 0) {
                    levelOrder = 1;
                } else if (indent <= 2) {
                    levelOrder = 2;
                } else {
                    levelOrder = 3;
                }

                String text = InlineHtmlConverter.toSafeHtml(m.group(3));

                if (sb.length() > 0) {
                    sb.append("\n");
                }

                String prefix;
                switch (levelOrder) {
                    case 1:
                        prefix = ordered ? "#" : "*";
                        break;
                    case 2:
                        prefix = ordered ? "##" : "**";
                        break;
                    default:
                        prefix = ordered ? "###" : "***";
                        break;
                }
                sb.append(prefix).append(" ").append(text);
            }
        }

        this.setText(sb.toString());
    }

}
