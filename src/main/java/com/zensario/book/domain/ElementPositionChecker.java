/*
 * Answers ordering questions about the elements of one chapter, each by scanning
 * chapter.getElements() in list order and comparing ids. isBefore tells which of two elements
 * comes first. isAdjacentPair tests whether two ids sit side by side, where a blank id stands for
 * the start or end of the list. isPositionedBetween makes the same adjacency test and also
 * records, in the flag read by isNeighborsMatch, whether the real neighbours of two elements equal
 * the given ids, so that getter means something only after isPositionedBetween has run.
 */
package com.zensario.book.domain;

import com.zensario.model.Model;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Relative for Chapter.
 */
public final class ElementPositionChecker {
	
	private final Chapter chapter;
	/**
	 * Set to true by isPositionedBetween when both neighbours match; no shown code sets it back to
	 * false, so once true it stays true for later calls on this instance.
	 */
	private boolean neighborsMatch;
	
	public ElementPositionChecker(Chapter chapter) {
		super();
		this.chapter = chapter;
	}
	
	public final boolean isBefore(ChapterElement e1, ChapterElement e2) {
		if (e1 == null || e2 == null) return false;
		List<ChapterElement> chapterElements = chapter.getElements();
		for (Model model : chapterElements) {
			// Whichever of the two ids is met first decides the result; if e1 and e2 share an id
			// this returns true, and if neither id is in the chapter the loop ends and false is
			// returned.
			if (model.getId().equals(e1.getId())) {
				return true;
			} else if (model.getId().equals(e2.getId())) {
				return false;
			}
		}
		return false;
	}
	public final boolean isAdjacentPair(String prevId, String nextId) {
		List<ChapterElement> chapterElements = chapter.getElements();
		
		// Two blank ids mean a slot in an empty chapter, so they match only when the list is
		// empty; otherwise a blank prevId means the first slot and a blank nextId the last.
		if (StringUtils.isBlank(prevId) && StringUtils.isBlank(nextId)) {
			return chapterElements.isEmpty();
		} else if (chapterElements.isEmpty()) {
			return false;
		}
		
		if (StringUtils.isBlank(prevId)) {
			return nextId.equals(chapterElements.get(0).getId());
		} else if (StringUtils.isBlank(nextId)) {
			return prevId.equals(chapterElements.get(chapterElements.size()-1).getId());
		}
		
		for (int i=0; i<chapterElements.size()-1; i++) {
			if (prevId.equals(chapterElements.get(i).getId()) && nextId.equals(chapterElements.get(i+1).getId())) {
				return true;
			}
		}
		return false;
	}
	public final boolean isPositionedBetween(ChapterElement curr, ChapterElement prev, String siblingId, String descendantId) {
		List<ChapterElement> chapterElements = chapter.getElements();
		if (StringUtils.isBlank(siblingId) && StringUtils.isBlank(descendantId)) {
			return chapterElements.isEmpty();
		} else if (chapterElements.isEmpty()) {
			return false;
		}
		
		String previousNeighborId = null;
		String nextNeighborId = null;
		for (int i=0; i<chapterElements.size(); i++) {
			Model currentElement = chapterElements.get(i);
			// The scan stops at prev, so curr's left neighbour is taken only when curr is found at
			// or before prev; a neighbour past either end stays null.
			if (curr.getId().equals(currentElement.getId())) {
				if (i > 0) previousNeighborId = chapterElements.get(i-1).getId();
			}
			if (prev.getId().equals(currentElement.getId())) {
				if (i < chapterElements.size()-1) nextNeighborId = chapterElements.get(i+1).getId();
				break;
			}
		}
		
		// These are null checks, not blank checks: an empty siblingId does not match a missing
		// left neighbour.
		if ((previousNeighborId == null && siblingId == null) 
				|| (previousNeighborId != null && previousNeighborId.equals(siblingId))) {
			if ((nextNeighborId == null && descendantId == null)
					|| (nextNeighborId != null && nextNeighborId.equals(descendantId))) {
				neighborsMatch = true;
			}
		}
				
		
		// The return value follows the isAdjacentPair rules on siblingId and descendantId; the
		// neighbour comparison above affects only neighborsMatch.
		if (StringUtils.isBlank(siblingId)) {
			if (descendantId != null && descendantId.equals(chapterElements.get(0).getId())) {
				return true;
			}
			return false;		
		} else if (StringUtils.isBlank(descendantId)) {
			return siblingId.equals(chapterElements.get(chapterElements.size()-1).getId());
		}
		
		for (int i=0; i<chapterElements.size()-1; i++) {
			if (siblingId.equals(chapterElements.get(i).getId()) && descendantId.equals(chapterElements.get(i+1).getId())) {
				return true;
			}
		}
		return false;
	}
	
	public final boolean isNeighborsMatch() { return neighborsMatch; }
}
