/*
 * A line strategy that never reports equivalence and merges a pair by highlighting only the
 * content after the prefix.
 */
package com.zensario.base.tool.diff;

import static com.zensario.base.tool.diff.Differs.highlightDiff;

import com.zensario.base.tool.text.TextMode;

final class SimpleLineStrategy implements DiffStrategy {

    @Override
    public final boolean isEquivalent(DiffItem t1, DiffItem t2) {
        return false;
    }

    @Override
    public final void mergeInto(DiffResult res, DiffItem t1, DiffItem t2) {
        TaggedLine left = (TaggedLine) t1;
        TaggedLine right = (TaggedLine) t2;
        HighlightPair pair = highlightDiff(left.getContent(), right.getContent());
        // The prefix passes through TextMode.HTML without highlighting, so a changed marker does
        // not show as a difference.
        res.appendOld(TextMode.HTML.get(left.getPrefix()) + pair.getLeft());
        res.appendNew(TextMode.HTML.get(right.getPrefix()) + pair.getRight());
    }

}
