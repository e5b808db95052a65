/*
 * Holds one header line plus its follower lines, compared as a unit by BlockStrategy and
 * DiffEngine. The body joins the lines with "+ " and no newline, for comparing and splitting.
 * render and toPlainText instead lay the lines out one per line, with "+ " before all but the
 * first follower.
 */
package com.zensario.base.tool.diff;

import static com.zensario.base.tool.diff.Differs.wrapAdded;
import static com.zensario.base.tool.diff.Differs.wrapDeleted;

import java.util.ArrayList;
import java.util.List;

final class LineBlock implements DiffItem {

    private final String header;
    private final List<String> lines = new ArrayList<>();

    LineBlock(String header) {
        this.header = header;
    }

    final void addLine(String each) {
        lines.add(each);
    }

    final String getHeader() {
        return header;
    }

    /**
     * For example, lines "+ b" and "c" give body "+ b+ c".
     */
    final String getBody() {
        StringBuilder st = new StringBuilder();
        for (String each : lines) {
            if (st.length() != 0) {
                st.append("+ ");
            }
            st.append(each);
        }
        return st.toString();
    }

    @Override
    public final CharSequence render(DiffType type) {
        StringBuilder st = new StringBuilder();
        if (type == DiffType.INSERT) {
            st.append(wrapAdded(header));
        }
        else if (type == DiffType.DELETE) {
            st.append(wrapDeleted(header));
        }
        boolean isFirst = true;
        for (String each : lines) {
            st.append("\n");
            if (isFirst) {
                isFirst = false;
            }
            else {
                st.append("+ ");
            }
            if (type == DiffType.INSERT) {
                st.append(wrapAdded(each));
            }
            else if (type == DiffType.DELETE) {
                st.append(wrapDeleted(each));
            }
        }
        return st;
    }

    @Override
    public final CharSequence toPlainText() {
        StringBuilder st = new StringBuilder();
        st.append(header);
        // For example, header "a" with lines "+ b" and "c" gives "a\n+ b\n+ c", because
        // parseBlocks kept the marker on the first follower and stripped it from the rest.
        boolean isFirst = true;
        for (String each : lines) {
            st.append("\n");
            if (isFirst) {
                isFirst = false;
            }
            else {
                st.append("+ ");
            }
            st.append(each);
        }
        return st;
    }

    /**
     * Two blocks are equal when the hash codes of header concatenated with body match.
     */
    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof LineBlock)) {
            return false;
        }
        return this.hashCode() == other.hashCode();
    }

    @Override
    public final int hashCode() {
        return (header + getBody()).hashCode();
    }

    @Override
    public final String toString() {
        return toPlainText().toString();
    }

}
