/*
 * Mutable pair of a source book and the title its copy receives.
 */
package com.zensario.book.domain;

public final class BookEntry {
	Book book;
	String title;

}
