/*
 * Highlights character differences between two whole texts, treating null or blank input as empty.
 */
package com.zensario.base.tool.diff;

import static com.zensario.base.tool.diff.Differs.highlightDiff;

import org.apache.commons.lang3.StringUtils;

public final class TextDiffer implements Differ {

    private String old;
    private String cur;

    public TextDiffer(String old, String cur) {
        this.old = old;
        this.cur = cur;
    }

    @Override
    public final DiffResult diff() {
        DiffResult res = new DiffResult();
        // Normalizing overwrites the fields, so later calls see the normalized values.
        this.old = StringUtils.isBlank(old) ? "" : old;
        this.cur = StringUtils.isBlank(cur) ? "" : cur;
        HighlightPair cb = highlightDiff(old, cur);
        res.appendOld(cb.getLeft());
        res.appendNew(cb.getRight());
        return res;
    }

}
