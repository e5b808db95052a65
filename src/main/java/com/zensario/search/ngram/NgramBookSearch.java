/*
 * Filters a collection of books down to those whose on-disk ngram cache file reports a match for a
 * search term. Books with no cache file are skipped, and a cache file that fails to load or to
 * answer the query is deleted. The singleton accessor is separate from the search, which is static
 * and keeps no state between calls.
 */
package com.zensario.search.ngram;

import com.zensario.book.domain.Book;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class NgramBookSearch {
	// Logger
	private static final Logger logger = Logger.getLogger(NgramBookSearch.class.getName());

	// Singleton instance
	private static final NgramBookSearch INSTANCE = new NgramBookSearch();

	// Getter
	public static NgramBookSearch getInstance() {
		return INSTANCE;
	}

	private NgramBookSearch() { }
	
	// Searching
	public static List<Book> search(String term, Collection<Book> books) {
		// A null, empty or whitespace-only term returns an immutable empty list without opening
		// any cache file.
		if (StringUtils.isBlank(term)) {
			return Collections.emptyList();
		} else {
			final List<Book> matches = new ArrayList<>();
			for (Book book : books) {
				File cache = NgramFile.fileFor(book.getId());
				if (cache.exists()) {
					try {
						NgramFile ngram = new NgramFile(cache);
						if (ngram.hasMatches(term)) {
							matches.add(book);
						}
					} catch (Exception e) {
						// Drop the unreadable index
						logger.log(Level.WARNING, "ngram_index_corrupted(book=" + book.getId() + ")", e);
						// Deleting the file makes later searches skip this book at the exists
						// check instead of failing on it again; the book is not added to the
						// matches.
						NgramFile.deleteCache(book.getId());
					}
				}
			}
			return matches;
		}
	}
}
