/*
 * A line split at its first space into a prefix and content; equality and hash use the content
 * alone, so "+ foo" and "- foo" are equal items.
 */
package com.zensario.base.tool.diff;

import static com.zensario.base.tool.diff.Differs.wrapAdded;
import static com.zensario.base.tool.diff.Differs.wrapDeleted;

import com.zensario.base.tool.text.TextMode;

final class TaggedLine implements DiffItem {

    private final String prefix;
    private final String content;

    TaggedLine(String each) {
        // For example, "- foo bar" gives prefix "-" and content "foo bar"; a line with no space
        // keeps everything as content with an empty prefix.
        int i = each.indexOf(" ");
        if (i == -1) {
            this.prefix = "";
            this.content = each;
        }
        else {
            this.prefix = each.substring(0, i);
            this.content = each.substring(i + 1);
        }
    }

    final String getContent() {
        return content;
    }

    @Override
    public final CharSequence toPlainText() {
        return getPrefix() + content;
    }

    @Override
    public final CharSequence render(DiffType flag) {
        StringBuilder st = new StringBuilder();
        st.append(TextMode.HTML.get(getPrefix()));
        if (flag == DiffType.INSERT) {
            st.append(wrapAdded(content));
        }
        else if (flag == DiffType.DELETE) {
            st.append(wrapDeleted(content));
        }
        return st;
    }

    /**
     * Adds the separating space back, so toPlainText rebuilds "- foo bar"; an empty prefix yields
     * a single space.
     */
    final String getPrefix() {
        return prefix + " ";
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof TaggedLine)) {
            return false;
        }
        return this.hashCode() == other.hashCode();
    }

    @Override
    public final int hashCode() {
        return content.hashCode();
    }

    @Override
    public final String toString() {
        return toPlainText().toString();
    }

}
