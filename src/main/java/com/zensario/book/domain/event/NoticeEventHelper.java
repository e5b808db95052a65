/*
 * Shared notice logic for the create, update and delete handlers and mails. It resolves a notice's
 * subject to a book, gathers recipients from the book's watches, starts mail bodies with a linked
 * headline, and formats event titles. The text-append and name-wrapping utilities come from
 * EventMessageBuilder.
 */
package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.domain.Watch;
import com.zensario.base.domain.WatchType;
import com.zensario.base.domain.Watches;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.html.HtmlLink;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Notice;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class NoticeEventHelper extends EventMessageBuilder {
	
	/**
	 * The notice subject is looked up as a book id, and the result is passed to getBookTitle.
	 */
	final String describeBook(final Notice notice) {
		final Book book = BookUtils.findBookById(notice.getSubject());
		return getBookTitle(book);
	}
	
	final List<User> findWatchers(final Notice notice) {

		// The map lets putUserIfAbsent collect each watcher once. The returned list follows
		// HashMap iteration order, so recipient order is not fixed.
		final HashMap<String, User> users = new HashMap<String, User>();

		final List<Watch> watches = Watches.findWatches(WatchType.BOOK, notice.getSubject());

		for (final Watch watch : watches) {
			// Watches created by the notice's author are skipped, so the author never receives a
			// notification about their own notice.
			if (!watch.getCreator().equals(notice.getCreator())) {
				putUserIfAbsent(users, watch.getCreator());
			}
		}
		return new ArrayList<User>(users.values());
	}

	final XmlWriter buildNoticeHtml(final String title, final User user, final Notice notice) {
		// Mail links need an absolute URL, so the domain is prefixed here. The handlers' event
		// URLs stay site-relative with a leading slash.
		final String url = AppUtils.getDomainUrlWithSlash() + "!#/r/book/view/" + notice.getSubject();
		final String link = HtmlLink.link(url, I18n.translateIn(user.getLocale(), "label.view")).toString();

		final XmlWriter xmlWriter = new XmlWriter();
		appendText(xmlWriter, title + " " + link);

		return xmlWriter;
	}

	/**
	 * eventType.getTitle() supplies the message pattern. Both arguments go through wrapObjectName
	 * first, unlike the mail subjects, which format the plain name and book title.
	 */
	final String buildTitle(final EventType eventType, final User user, final Notice notice) {
		final String displayName = wrapObjectName(Users.getDisplayName(notice.getCreator()));
		final String title = wrapObjectName(this.describeBook(notice));
		return I18n.formatIn(user.getLocale(), eventType.getTitle(), displayName, title);
	}

}
