/*
 * Aligns two revisions of a chapter's element list and yields one DiffResult per step, in reading
 * order. diffElements walks both lists with two cursors, pairing equal elements through
 * ElementDiffer and emitting insertions and deletions for the rest. buildInsertion and
 * buildDeletion tag an unpaired element as MOVE when an equal element exists anywhere in the other
 * list, otherwise as INSERT or DELETE. A null revision number selects the chapter's current
 * elements.
 */
package com.zensario.book.diff;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.model.Model;

import java.util.ArrayList;
import java.util.List;

public final class ChapterDiffer {

	private final Chapter chapter;

	public ChapterDiffer(final Chapter chapter) {
		this.chapter = chapter;
	}

	public final List<DiffResult> diffElements(final Long fromRevision, final Long toRevision) {
		final List<DiffResult> diffResults = new ArrayList<>();
		final List<ChapterElement> newElements = toRevision == null ? this.chapter.getElements() : this.chapter.getLinkedRevisions(toRevision);
		final List<ChapterElement> oldElements = fromRevision == null ? this.chapter.getElements() : this.chapter.getLinkedRevisions(fromRevision);
		ChapterElement newElement, oldElement;
		int newIndex = 0;
		int oldIndex = 0;
		// An empty list counts as done at once; when both are empty the loop never runs and an
		// empty list is returned.
		boolean newComplete = newElements.isEmpty();
		boolean oldComplete = oldElements.isEmpty();
		while (!newComplete || !oldComplete) {
			if ((newComplete || oldComplete)) {
				// only one is complete, process the other list
				if (newComplete) {
					oldElement = oldElements.get(oldIndex);
					diffResults.add(buildDeletion(oldElement, newElements));
					oldIndex++;
				} else {
					newElement = newElements.get(newIndex);
					diffResults.add(buildInsertion(newElement, oldElements));
					newIndex++;
				}
			} else {
				newElement = newElements.get(newIndex);
				oldElement = oldElements.get(oldIndex);
				if (newElement.equals(oldElement)) {
					// match, process both sides
					diffResults.add(new ElementDiffer(oldElement, newElement).diff());
					newIndex++;
					oldIndex++;
				} else {
					// The old element reappears further on in the new list, so the new elements
					// before it are inserted; the match that hasLaterMatch found stops the loop
					// before the end. Example: old [A,B,C], new [A,C,B] gives A paired, C inserted
					// as MOVE, B paired, then C deleted as MOVE once the new list is done.
					if (hasLaterMatch(oldElement, newElements, newIndex)) {
						// an insertion
						// loop over any insertions that have occurred
						do {
							diffResults.add(buildInsertion(newElement, oldElements));
							newIndex++;
							newElement = newElements.get(newIndex);
						} while (!oldElement.equals(newElement));
					} else {
						// Mirror case: the new element reappears later in the old list, so the old
						// elements ahead of it are emitted as deletions until the cursors meet on
						// equal elements.
						if (hasLaterMatch(newElement, oldElements, oldIndex)) {
							// a deletion
							// loop over any deletions that have occurred
							do {
								diffResults.add(buildDeletion(oldElement, newElements));
								oldIndex++;
								oldElement = oldElements.get(oldIndex);
							} while (!newElement.equals(oldElement));
						} else {
							// insert and delete
							// deletion
							diffResults.add(buildDeletion(oldElement, newElements));
							// Neither element reappears later, so both are emitted, deletion
							// first, and both cursors advance by one.
							oldIndex++;
							// insertion
							diffResults.add(buildInsertion(newElement, oldElements));
							newIndex++;
						}
					}
				}
			}
			// Completion is re-derived from the cursors after every step, because the inner loops
			// may advance them by more than one.
			newComplete = newIndex == newElements.size();
			oldComplete = oldIndex == oldElements.size();
		}

		return diffResults;
	}

	/**
	 * Builds a right-only result; equality uses equals, so an element found anywhere in the other
	 * list, even before the cursor, counts as moved.
	 */
	private DiffResult buildInsertion(final ChapterElement element, final List<ChapterElement> otherList) {
		final DiffResult diff = new ElementDiffer(null, element).diff();
		if (containsElement(element, otherList)) {
			// moved
			diff.addResultType(ElementDiffResultType.MOVE);
		} else {
			diff.addResultType(ElementDiffResultType.INSERT);
		}
		return diff;
	}

	private DiffResult buildDeletion(final ChapterElement element, final List<ChapterElement> otherList) {
		DiffResult diff = new ElementDiffer(element, null).diff();
		if (containsElement(element, otherList)) {
			// moved
			diff.addResultType(ElementDiffResultType.MOVE);
		} else {
			diff.addResultType(ElementDiffResultType.DELETE);
		}
		return diff;
	}

	private static boolean containsElement(final ChapterElement element, final List<ChapterElement> otherList) {
		boolean result = false;
		for (final Model el : otherList) {
			if (element.equals(el)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Starts one past currentIndex so the element under the cursor is skipped; at the last index
	 * the loop never runs and the result is false.
	 */
	private static boolean hasLaterMatch(final ChapterElement search, final List<ChapterElement> elements, final int currentIndex) {
		boolean result = false;
		final int checkSize = elements.size();
		// search only the entries after the current one
		int index = currentIndex + 1;
		while (index < checkSize) {
			if (search.equals(elements.get(index))) {
				result = true;
				break;
			}
			index++;
		}
		return result;
	}

}
