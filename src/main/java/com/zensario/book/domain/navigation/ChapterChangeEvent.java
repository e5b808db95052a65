/*
 * Navigation event for a changed chapter, serialized as type CHAPTER_CHANGE with the chapter id.
 */
package com.zensario.book.domain.navigation;

import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonObject;

public final class ChapterChangeEvent extends NavigationEvent
{
	private final Chapter chapter;
	

	public ChapterChangeEvent(Chapter chapter)
	{
		this.chapter = chapter;
	}
	
	
	@Override
	public final String toString()
	{
		final StringBuilder sb = new StringBuilder("chapter_changed_");
		// This appends the Chapter's own toString, while toJson uses getId, so the two forms need
		// not show the same text.
		sb.append(this.chapter);
		return sb.toString();
	}
	

	@Override
	protected final JsonObject toJson()
	{
		final JsonObject jsonObject = new JsonObject();
		jsonObject.putString("type", "CHAPTER_CHANGE");
		jsonObject.putString("chapterId", this.chapter.getId());
		return jsonObject;
	}
}
