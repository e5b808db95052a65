/*
 * Navigation event for a changed book: it holds the Book and serializes to a JSON object of type
 * BOOK_CHANGE that carries only the book's id.
 */
package com.zensario.book.domain.navigation;

import com.zensario.book.domain.Book;
import com.zensario.json.JsonObject;

public final class BookChangeEvent extends NavigationEvent
{
	private final Book book;
	
	
	public BookChangeEvent(Book book)
	{
		this.book = book;
	}
	
	
	@Override
	protected final JsonObject toJson()
	{
		final JsonObject jsonObject = new JsonObject();
		jsonObject.putString("type", "BOOK_CHANGE");
		jsonObject.putString("bookId", this.book.getId());
		return jsonObject;
	}
}
