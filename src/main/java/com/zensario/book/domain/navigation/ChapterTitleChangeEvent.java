/*
 * Navigation event for a renamed chapter; its JSON of type CHAPTER_TITLE_CHANGE carries both the
 * book id and the chapter id.
 */
package com.zensario.book.domain.navigation;

import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonObject;

public final class ChapterTitleChangeEvent extends NavigationEvent
{
	private final Book book;
	private final Chapter chapter;
	
	
	public ChapterTitleChangeEvent(Book book, Chapter chapter)
	{
		this.book = book;
		this.chapter = chapter;
	}
	
	
	@Override
	public final String toString()
	{
		final StringBuilder sb = new StringBuilder("chapter_title_changed_");
		// Only the chapter shows up in the string form; the book is used only when the JSON is
		// built.
		sb.append(this.chapter);
		return sb.toString();
	}
	

	@Override
	protected final JsonObject toJson()
	{
		final JsonObject jsonObject = new JsonObject();
		jsonObject.putString("type", "CHAPTER_TITLE_CHANGE");
		jsonObject.putString("bookId", this.book.getId());
		jsonObject.putString("chapterId", this.chapter.getId());
		return jsonObject;
	}
}
