/*
 * Helpers for character-level highlighting that return markup using 'added' and 'deleted' span
 * classes.
 */
package com.zensario.base.tool.diff;

import com.zensario.base.tool.text.TextMode;

import org.apache.commons.text.diff.EditScript;
import org.apache.commons.text.diff.StringsComparator;

final class Differs {

    /** 高亮显示文本比较结果 */
    static HighlightPair highlightDiff(String src, String dst) {
        // Both strings pass through TextMode.HTML before the character comparison, so highlights
        // are placed on that converted form.
        src = TextMode.HTML.get(src);
        dst = TextMode.HTML.get(dst);
        StringsComparator cmp = new StringsComparator(src, dst);
        EditScript script = cmp.getScript();
        StringBuilder old = new StringBuilder();
        StringBuilder cur = new StringBuilder();
        // A one-element array shared with the visitor, so its final mode is visible here; a span
        // still open after the last command is closed on the matching side.
        Mode[] flag = {Mode.UNCHANGED};
        script.visit(new HighlightVisitor(flag, cur, old));
        if (flag[0] == Mode.ADDED) {
            cur.append("</span>");
        }
        else if (flag[0] == Mode.DELETED) {
            old.append("</span>");
        }
        return new HighlightPair(old, cur);
    }

    enum Mode {
        UNCHANGED,
        ADDED,
        DELETED
    }

    /**
     * Wraps the whole text in one added span, used where an item has no counterpart.
     */
    static CharSequence wrapAdded(String txt) {
        StringBuilder b = new StringBuilder();
        b.append("<span class='added'>");
        b.append(TextMode.HTML.get(txt));
        b.append("</span>");
        return b;
    }

    static CharSequence wrapDeleted(String txt) {
        StringBuilder b = new StringBuilder();
        b.append("<span class='deleted'>");
        b.append(TextMode.HTML.get(txt));
        b.append("</span>");
        return b;
    }

}
