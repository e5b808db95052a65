/*
 * Record of an action on a book, holding an id, an action type and a timestamp, plus a display
 * name filled in afterwards from a chapter.
 */
package com.zensario.api.domain;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;

import java.sql.Timestamp;

public final class BookActionRecord {

	private final String id;
	private final BookActionType actionType;
	private String displayName;
	private final Timestamp time;

	public BookActionRecord(String id, BookActionType actionType, Timestamp time) {
		this.id = id;
		this.actionType = actionType;
		this.time = time;
	}

	public final void setDisplayName(Chapter chapter) {
		Book book = chapter.getBook();
		// Produces "BookTitle-ChapterTitle" as plain text with markdown removed; until this is
		// called, getDisplayName returns null.
		displayName = book.formatTitle(new TextMode[] { TextMode.PLAIN_TITLE, TextMode.REMOVE_MD }) + "-"
			+ chapter.resolveTitle(new TextMode[] { TextMode.PLAIN_TITLE, TextMode.REMOVE_MD });
	}

	public final Timestamp getTime() {
		return time;
	}

	public final String getId() {
		return id;
	}

	public final String getActionType() {
		return actionType.toString();
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final long getTimeMillis() {
		// Milliseconds since the epoch.
		return time.getTime();
	}

}
