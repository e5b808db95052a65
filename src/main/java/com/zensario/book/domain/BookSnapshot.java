/*
 * Batch-loads a set of book ids, with their public publishings, so holders can be built without a
 * query per book. Ids are gathered with addIds, and load then runs one Publishing query and one
 * Book query. getBooks and createHolder read only what load stored, so before load they return an
 * empty list or null. With tag publishing on, only ALWAYS_PRESENT publishings count.
 */
package com.zensario.book.domain;

import com.zensario.base.domain.Preference;
import com.zensario.model.ModelQueries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BookSnapshot {
	private final Set<String> bookIds = new HashSet<>();

	private final Map<String, Book> booksById = new HashMap<>();
	private final Map<String, Publishing> publishingsByBookId = new HashMap<>();

	public final void addIds(Set<String> ids) {
		bookIds.addAll(ids);
	}

	public final void load() {
		if (bookIds.isEmpty()) {
			return;
		}
		ModelQueries.forEach(Publishing.class, c -> {
			c.addInValues("R_BOOK_ID", bookIds);
			c.addEqual("R_IS_PUBLIC", Boolean.TRUE);
			if (Preference.SUPPORT_TAG_PUBLISHING.isTrue()) {
				c.addEqual("R_TYPE", PublishingType.ALWAYS_PRESENT);
			}
		}, p -> {
			String bookId = p.getBookId();
			// Keeps the first publishing returned for each book and ignores later ones.
			if (!publishingsByBookId.containsKey(bookId)) {
				publishingsByBookId.put(bookId, p);
			}
		});
		ModelQueries.forEach(Book.class, c -> c.addInValues("R_ID", bookIds), b -> {
			String id = b.getId();
			booksById.put(id, b);
		});
	}

	public final List<Book> getBooks() {
		return new ArrayList<>(booksById.values());
	}

	public final BookHolder createHolder(String bookId, ExportType exportType) {
		Book book = booksById.get(bookId);
		if (book == null) {
			return null;
		}
		return new BookHolder(book, publishingsByBookId.get(bookId), exportType);
	}
}
