/*
 * Maps a DiffResult to CSS class strings for the left, middle and right columns of a side-by-side
 * view. The constructor picks one state per column from presence, change and move flags, and each
 * getter prefixes that state with its column's class.
 */
package com.zensario.book.diff;

public final class DiffColumnClasses {
	public DiffColumnClasses(final DiffResult diffResult) {
		String leftClass = null;
		String middleClass = null;
		String rightClass = null;

		// When both sides exist, all three columns share one class, equal or changed.
		if (diffResult.isPresentInBoth()) {
			// both revisions contain the element
			if (diffResult.isUnchanged()) {
				// nothing changed
				leftClass = "equal_content";
				rightClass = "equal_content";
				middleClass = "equal_content";
			} else {
				// changes in the element
				leftClass = "changed_content";
				middleClass = "changed_content";
				rightClass = "changed_content";
			}
		} else if (diffResult.isLeftOnly()) {
			// deletion or moved element
			if (diffResult.isMoved()) {
				// For a left-only result MOVE takes precedence over deletion; the absent right
				// side is always marked empty.
				leftClass = "moved_content";
				middleClass = "moved_content";
			} else {
				leftClass = "deleted_content";
				middleClass = "deleted_content";
			}
			rightClass = "empty_content";
		} else if (diffResult.isRightOnly()) {
			// insertion or moved element
			leftClass = "empty_content";
			if (diffResult.isMoved()) {
				middleClass = "moved_content";
				rightClass = "moved_content";
			} else {
				middleClass = "added_content";
				rightClass = "added_content";
			}
		}

		this.leftClass = leftClass;
		this.middleClass = middleClass;
		this.rightClass = rightClass;
	}

	private String leftClass;
	private String middleClass;
	private String rightClass;

	/**
	 * If no branch matched, the state stays null and string concatenation yields "left_column
	 * null".
	 */
	public final String getLeftColumn() {
		return "left_column " + this.leftClass;
	}

	public final String getMiddleColumn() {
		return "middle_column " + this.middleClass;
	}

	public final String getRightColumn() {
		return "right_column " + this.rightClass;
	}

}
