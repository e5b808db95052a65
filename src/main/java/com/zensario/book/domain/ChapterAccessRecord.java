/*
 * Tracks one user's access to one book: when the book was last opened, and when each of its
 * chapters was opened, keyed by chapter id. recordAccess updates the times and prunes entries
 * older than the cutoff. getRecentChapters loads the still-recent chapters from the store and
 * turns them into JSON.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.text.TextMode;
import com.zensario.json.JsonArray;
import com.zensario.model.ModelQueries;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ChapterAccessRecord {

	ChapterAccessRecord() {

	}

	/**
	 * Time of the latest recordAccess call, set even when no chapter is given;
	 * DocumentAccessMonitor reads it to drop stale books.
	 */
	long lastAccess;

	private ConcurrentHashMap<String, Long> chapterAccessTimes = new ConcurrentHashMap<>();

	final void recordAccess(final Chapter current, final long startTime, final long cutoff) {
		lastAccess = startTime;

		if (current != null) {
			// A chapter carrying ORIGINAL_ID is recorded under that id, so it and its source share
			// one entry; otherwise the chapter's own id is used.
			String id = current.getConfigString("ORIGINAL_ID", null);
			if (id == null) {
				id = current.getId();
			}

			// Pruning before the put keeps the map to chapters seen within the window.
			chapterAccessTimes.entrySet().removeIf((entry) -> {
				if (entry.getValue() < cutoff) {
					return true;
				} else {
					return false;
				}
			});

			chapterAccessTimes.put(id, startTime);
		}
	}

	public final JsonArray getRecentChapters(final Book book, final long cutoff) {
		final JsonArray chapters = new JsonArray();

		// Filters a copy, so the live map is left untouched by this read.
		Map<String, Long> recentChapterAccessTimes = new HashMap<>(chapterAccessTimes);
		recentChapterAccessTimes.entrySet().removeIf((entry) -> {
			if (entry.getValue() < cutoff) {
				return true;
			} else {
				return false;
			}
		});
		if (!recentChapterAccessTimes.isEmpty()) {
			// Loads only chapters of this book whose ids are in the recent set. The array is not
			// sorted by access time.
			ModelQueries.forEach(Chapter.class, (condition) -> {
				condition.addEqual("R_BOOK_ID", book.getId());
				condition.addInValues("R_ID", recentChapterAccessTimes.keySet());
			}, (chapter) -> {
				chapters.addObject((object) -> {
					object.putString("id", chapter.getId());
					object.putEnum("type", chapter.getType());
					object.putString("title", chapter.resolveTitle(new TextMode[] { TextMode.PLAIN_TITLE, TextMode.MD }));
				});
			});
		}

		return chapters;
	}

	
}
