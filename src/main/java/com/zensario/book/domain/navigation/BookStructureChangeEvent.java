/*
 * Navigation event saying a book's chapter layout changed; it keeps only the book id, whether
 * given directly, from a Book or from a Chapter.
 */
package com.zensario.book.domain.navigation;

import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonObject;

public final class BookStructureChangeEvent extends NavigationEvent
{
	private final String bookId;

	
	/**
	 * Since only the id is stored, all three constructors give the same JSON and string for the
	 * same book.
	 */
	public BookStructureChangeEvent(String bookId)
	{
		this.bookId = bookId;
	}
	
	
	public BookStructureChangeEvent(Book book)
	{
		this.bookId = book.getId();
	}
	
	
	public BookStructureChangeEvent(Chapter chapter)
	{
		// The owning book's id is read from the chapter's R_BOOK_ID string attribute.
		this.bookId = chapter.getStringAttribute("R_BOOK_ID");
	}

	
	@Override
	public final String toString()
	{
		final StringBuilder sb = new StringBuilder("book_structure_changed_");
		sb.append(this.bookId);
		return sb.toString();
	}
	

	@Override
	protected final JsonObject toJson()
	{
		final JsonObject jsonObject = new JsonObject();
		jsonObject.putString("type", "BOOK_STRUCTURE_CHANGE");
		jsonObject.putString("bookId", this.bookId);
		return jsonObject;
	}
}
