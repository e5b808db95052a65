package com.zensario.book.diff;

import com.zensario.book.domain.ChapterElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <pre>
 *     Container for building a record about the diff between a element
 *     revision from different versions.
 * </pre>
 */
public final class DiffResult {

    /**
     * Left text with changes added as markup.
     */
    private String leftText;

    /**
     * Right text with changes added as markup.
     */
    private String rightText;

    /**
     * Descriptions of how the element has changed
     */
    private final Map<ElementDiffResultType, String> resultTypes = new LinkedHashMap<>();

    /**
     * Flag indicating the right element is missing.
     */
    private boolean rightMissing;

    /**
     * Flag indicating the left element is missing.
     */
    private boolean leftMissing;

    /**
     * Flag indicating the elements differ.
     * If only one of the elements exists this is set to true.
     */
    private boolean changed;
    /**
     * Public fields that ElementDiffer sets directly at construction time. Either one is null when
     * that side is absent.
     */
    public ChapterElement leftElement;
    public ChapterElement rightElement;

    public final String getLeftText() {
        return this.leftText;
    }

    public final String getRightText() {
        return this.rightText;
    }

    /**
     * Insertion order is kept by the LinkedHashMap, so the types display in the order they were
     * added. A null value means the type has no description.
     */
    public final Map<ElementDiffResultType, String> getResultTypes() {
        return this.resultTypes;
    }

    /**
     * True only when neither side has been marked missing. If both were marked, this, isLeftOnly
     * and isRightOnly all return false.
     */
    public final boolean isPresentInBoth() {
        return !(this.rightMissing || this.leftMissing);
    }

    public final boolean isUnchanged() {
        return !this.changed;
    }

    /**
     * Always sets the flag, whatever argument is passed.
     */
    final void markRightMissing(final boolean markRightMissing) {
        this.rightMissing = true;
    }

    /**
     * Always sets the flag, whatever argument is passed.
     */
    final void markLeftMissing(final boolean markLeftMissing) {
        this.leftMissing = true;
    }

    public final boolean isLeftOnly() {
        return (this.rightMissing && !this.leftMissing);
    }

    public final boolean isRightOnly() {
        return (!this.rightMissing && this.leftMissing);
    }

    final void addResultType(final ElementDiffResultType resultType) {
        putResultType(resultType, null);
    }

    final void putResultType(final ElementDiffResultType resultType, final String description) {
        this.resultTypes.put(resultType, description);
    }

    final void setLeftText(final String leftText) {
        this.leftText = leftText;
    }

    final void setRightText(final String rightText) {
        this.rightText = rightText;
    }

    final void setChanged(final boolean hasChanged) {
        this.changed = hasChanged;
    }

    public final boolean isMoved() {
        return this.resultTypes.containsKey(ElementDiffResultType.MOVE);
    }

	/**
	 * Any DiffResult with a missing side counts as changed, because ElementDiffer sets this flag
	 * that way.
	 */
	public final boolean isChanged() {
		return this.changed;
	}

}
