/*
 * Navigation event for a removed book: its JSON holds type BOOK_REMOVE and the book id, and its
 * string form also adds the title.
 */
package com.zensario.book.domain.navigation;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonObject;

public final class BookRemoveEvent extends NavigationEvent
{
	private final Book book;
	
	
	public BookRemoveEvent(Book book)
	{
		this.book = book;
	}
	
	
	@Override
	public final String toString()
	{
		final StringBuilder sb = new StringBuilder("book_removed_");
		sb.append(this.book.getId());
		sb.append("(");
		// The title is formatted in TextMode.HTML, so the string reads book_removed_ followed by
		// the id and the formatted title in parentheses.
		sb.append(this.book.formatTitle(new TextMode[]{TextMode.HTML}));
		sb.append(")");
		return sb.toString();
	}
	
	
	@Override
	protected final JsonObject toJson()
	{
		final JsonObject jsonObject = new JsonObject();
		jsonObject.putString("type", "BOOK_REMOVE");
		jsonObject.putString("bookId", this.book.getId());
		return jsonObject;
	}
}
