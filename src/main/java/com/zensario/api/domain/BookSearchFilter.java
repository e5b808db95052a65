/*
 * Filters books by title and subtitle substrings, either as a query condition on the R_TITLE and
 * R_SUBTITLE columns or by checking a loaded Book.
 */
package com.zensario.api.domain;

import com.zensario.base.domain.User;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookFilter;
import com.zensario.model.Condition;

import org.apache.commons.lang3.StringUtils;

public final class BookSearchFilter extends BookFilter {

	private final String title;
	private final String subtitle;

	public BookSearchFilter(String title, String subtitle) {
		super();
		this.title = title;
		this.subtitle = subtitle;
	}

	@Override
	public final Condition toCondition(User user) {
		// With both terms blank, null is returned instead of an empty condition.
		if (!StringUtils.isNotBlank(title) && !StringUtils.isNotBlank(subtitle)) {
			return null;
		}
		Condition condition = new Condition();
		if (StringUtils.isNotBlank(title)) {
			condition.addLike("R_TITLE", title);
		}
		if (StringUtils.isNotBlank(subtitle)) {
			condition.addLike("R_SUBTITLE", subtitle);
		}
		return condition;
	}

	@Override
	public final boolean matches(Book book) {
		boolean matches = true;
		String text;
		if (StringUtils.isNotBlank(title)) {
			// Case-sensitive substring test: title "Java" matches "Learning Java" but not "java
			// basics". A null book title fails whenever a title term is set, and every term that
			// is set must match.
			if (!((text = book.getTitle()) != null && text.contains(title))) {
				matches = false;
			}
		}
		if (StringUtils.isNotBlank(subtitle)) {
			if (!((text = book.getSubtitle()) != null && text.contains(subtitle))) {
				matches = false;
			}
		}
		return matches;
	}

}
