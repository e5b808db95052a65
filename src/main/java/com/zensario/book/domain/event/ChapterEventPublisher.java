/*
 * Gates chapter events: a chapter is dispatched through the event registry only when it has a book
 * and that book is a book or a blog; otherwise publish returns without doing anything.
 */
package com.zensario.book.domain.event;

import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;

/**
 * Fire chapter events
 */
public final class ChapterEventPublisher {
	
	public static void publish(final Chapter chapter, final EventType eventType) {
		final Book book = chapter.getBook();
		if (book == null) return;
		
		final boolean isManagedPublicly = book.isBook() || book.isBlog();
		if (!isManagedPublicly) return;
		
		EventRegistry.dispatch(chapter, eventType);
	}
	
}
