/*
 * Orders BookHolder objects by their book titles, using String natural order, which is
 * case-sensitive.
 */
package com.zensario.library.controller;

import com.zensario.book.domain.BookHolder;

import java.util.Comparator;

final class LibraryTitleComparator implements Comparator {

	@Override
	public final int compare(Object o1, Object o2) {
		BookHolder d1 = (BookHolder) o1;
		BookHolder d2 = (BookHolder) o2;

		return d1.getBook().getTitle().compareTo(d2.getBook().getTitle());
	}
}
