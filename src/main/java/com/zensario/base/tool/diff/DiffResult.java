/*
 * Accumulates the old and new sides of a comparison as two texts, with each appended value on its
 * own line.
 */
package com.zensario.base.tool.diff;

/** 对比结果 */
public final class DiffResult {

    private final StringBuilder oldText;
    private final StringBuilder newText;

    public DiffResult() {
        this.oldText = new StringBuilder();
        this.newText = new StringBuilder();
    }

    public final String getNewText() {
        return this.newText.toString();
    }

    public final String getOldText() {
        return this.oldText.toString();
    }

    /**
     * The first value gets no leading newline; each later value is preceded by one.
     */
    final void appendOld(CharSequence val) {
        if (oldText.length() > 0) {
            oldText.append("\n");
        }
        oldText.append(val);
    }

    final void appendNew(CharSequence val) {
        if (newText.length() > 0) {
            newText.append("\n");
        }
        newText.append(val);
    }
}
