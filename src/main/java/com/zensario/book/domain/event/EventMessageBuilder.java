/*
 * Builds the localized titles, links and recipient lists shared by the chapter and feedback events
 * and mailers, on top of EventMarkup's text helpers. Chapter titles join the book title and the
 * chapter title. Event messages wrap that combined title and format it into the event type's
 * message key.
 */
package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Watch;
import com.zensario.base.domain.WatchType;
import com.zensario.base.domain.Watches;
import com.zensario.base.tool.event.EventMarkup;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventMessageBuilder extends EventMarkup {
	public static String getBookTitle(final Book book) {
		final String title = book.formatTitle(new TextMode[]{TextMode.PLAIN_TITLE, TextMode.HTML_MD});
		return title;
	}
	
	public static String getBookUrl(final String bookId) {
		return "/!#/r/book/view/" + bookId;
	}
	
	/**
	 * A null book yields an empty list; watch creators are gathered into a string-keyed map before
	 * the list is built.
	 */
	public final List<User> getWatchers(final Book book) {
		final HashMap<String, User> userMap = new HashMap<String, User>();
		if (book != null) {
			final String bookId = book.getId();
			final List<Watch> watchs = Watches.findWatches(WatchType.BOOK, bookId);
			for (Watch watch : watchs) {
				this.putUserIfAbsent(userMap, watch.getCreator());
			}
		}
		return new ArrayList<User>(userMap.values());
		
	}
	
	public final String getChapterTitle(final Chapter chapter) {
		// Book 'Guide' and chapter 'Setup' give 'Guide - Setup'.
		final String template = "%s - %s";
		
		final Book book = chapter.getBook();
		final String bookTitleNui = getBookTitle(book);
		final String chapterTitleNui = chapter.resolveTitle(new TextMode[]{TextMode.PLAIN_TITLE, TextMode.HTML_MD});
		final String chapterTitle = String.format(template, bookTitleNui, chapterTitleNui);
		
		return chapterTitle;
	}
	
	public final String getEventMessage(final EventType eventType, final User user, final Chapter chapter) {
		final String wrappedTitle = wrapObjectName(getChapterTitle(chapter));
		// The content-update message takes only the title; every other type gets the user's name
		// first and the title second.
		if (eventType == EventType.CHAPTER_CONTENT_UPDATE) {
			return I18n.formatIn(user.getLocale(), eventType.getTitle(), wrappedTitle);
		} else {
			return I18n.formatIn(user.getLocale(), eventType.getTitle(), user.getName(), wrappedTitle);
		}
	}
}
