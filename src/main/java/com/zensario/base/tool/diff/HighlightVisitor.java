/*
 * Turns a character edit script into two marked-up texts, opening a span when a run of inserts or
 * deletes begins and closing it when the run ends. The current mode lives in a one-element array
 * shared with Differs.highlightDiff, which closes any span still open at the end.
 */
package com.zensario.base.tool.diff;

import org.apache.commons.text.diff.CommandVisitor;

final class HighlightVisitor implements CommandVisitor<Character> {

    private Differs.Mode[] mode;
    private StringBuilder newSide;
    private StringBuilder oldSide;

    HighlightVisitor(
        Differs.Mode[] mode,
        StringBuilder newSide,
        StringBuilder oldSide) {
        this.mode = mode;
        this.newSide = newSide;
        this.oldSide = oldSide;
    }

    @Override
    public final void visitKeepCommand(Character c) {
        if (mode[0] == Differs.Mode.ADDED) {
            newSide.append("</span>");
        }
        else if (mode[0] == Differs.Mode.DELETED) {
            oldSide.append("</span>");
        }
        mode[0] = Differs.Mode.UNCHANGED;
        oldSide.append(c);
        newSide.append(c);
    }

    /**
     * For example, keep 'a', delete 'b', insert 'x', keep 'c' yields old "a<span
     * class='deleted'>b</span>c" and new "a<span class='added'>x</span>c".
     */
    @Override
    public final void visitInsertCommand(Character c) {
        if (mode[0] == Differs.Mode.UNCHANGED) {
            newSide.append("<span class='added'>");
        }
        else if (mode[0] == Differs.Mode.DELETED) {
            oldSide.append("</span>");
            newSide.append("<span class='added'>");
        }
        mode[0] = Differs.Mode.ADDED;
        newSide.append(c);
    }

    @Override
    public final void visitDeleteCommand(Character c) {
        if (mode[0] == Differs.Mode.UNCHANGED) {
            oldSide.append("<span class='deleted'>");
        }
        else if (mode[0] == Differs.Mode.ADDED) {
            newSide.append("</span>");
            oldSide.append("<span class='deleted'>");
        }
        mode[0] = Differs.Mode.DELETED;
        oldSide.append(c);
    }

}
