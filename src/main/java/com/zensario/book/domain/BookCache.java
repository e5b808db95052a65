/*
 * Keeps every book in memory by id, loads them when the singleton is built, and answers per-user
 * searches without querying the database. findBooks filters the map by access and by an optional
 * BookFilter, then sorts the result. onBookEvent applies a change to the map through updateBook
 * and then broadcasts the event type and book id to the cluster. updateBook fetches the book again
 * on create or update and drops it on delete. reload builds a complete new map before swapping it
 * in, so a search iterates either the old map or the new one.
 */
package com.zensario.book.domain;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.tool.event.EventType;
import com.zensario.book.BookUtils;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.system.ClusterBroadcaster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class BookCache {
	private static final Logger logger = Logger.getLogger(BookCache.class.getName());

	private static final BookCache INSTANCE = new BookCache();

	public static BookCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Replaced as a whole by reload and changed entry by entry by updateBook.
	 */
	private Map<String, Book> books = new ConcurrentHashMap<>();

	private BookCache() {
		reload();
	}

	public final void reload() {
		Map<String, Book> map = new ConcurrentHashMap<>();
		ModelQueries.forEach(Book.class, b -> map.put(b.getId(), b));
		// The new map is assigned only after it is fully filled, so findBooks never iterates a
		// half-loaded map.
		books = map;
	}

	public final List<Book> findBooks(User user, BookFilter filter, OrderBy orderBy) {
		List<Book> list = new ArrayList<>();
		books.values().forEach(book -> {
			if (book.canAccess(user)) {
				if (filter == null || filter.matches(book)) {
					list.add(book);
				}
			}
		});
		// A null orderBy means ascending by title.
		orderBy = orderBy == null ? OrderBy.asc("R_TITLE") : orderBy;
		final String fieldName = orderBy.getName();
		if (Preference.ENABLE_NATURAL_SORT.isTrue() && "R_TITLE".equals(fieldName)) {
			NaturalOrder.sortByTitle(list);
		} else {
			// Title ordering puts null titles first and compares the rest with String.compareTo.
			// Any other field name sorts by update time, newest first.
			list.sort((b1, b2) -> {
				if ("R_TITLE".equals(fieldName)) {
					String title = b1.getTitle();
					String otherTitle = b2.getTitle();
					if (title == null) {
						return otherTitle == null ? 0 : -1;
					}
					if (otherTitle == null) {
						return 1;
					}
					return title.compareTo(otherTitle);
				}
				return Long.compare(b2.getUpdateTimeInMillis(), b1.getUpdateTimeInMillis());
			});
		}
		return list;
	}

	/**
	 * Callback on book event
	 *
	 * @param eventType event type
	 * @param book      book
	 */
	public final void onBookEvent(EventType eventType, Book book) {
		// When the cache preference is off or the book is null, nothing is updated, broadcast or
		// logged.
		if (Preference.ENABLE_BOOK_CACHE.isFalse() || book == null) {
			return;
		}
		String bookId = book.getId();
		updateBook(eventType, bookId);
		ClusterBroadcaster.INSTANCE.broadcast(eventType, new JsonObject("id", bookId));
		logger.info(String.format("book(%s)_event(%s)_fired", book, eventType));
	}

	public final void updateBook(EventType eventType, String bookId) {
		if (bookId == null) {
			return;
		}
		if (eventType == EventType.BOOK_CREATE || eventType == EventType.BOOK_UPDATE) {
			Book book;
			// If a created or updated book can no longer be found, any stale entry for it is
			// removed rather than kept.
			if ((book = BookUtils.findBookById(bookId)) != null) {
				books.put(bookId, book);
			} else {
				books.remove(bookId);
			}
		} else if (eventType == EventType.BOOK_DELETE) {
			books.remove(bookId);
		}
	}
}
