/*
 * Turns a newly created notice into an event and a mail for each watcher of the notice's book,
 * except the notice's creator. The three dispatcher hooks share one NoticeEventHelper.
 * getTargetUsers picks the recipients, prepareEvent fills the event's title, content and link, and
 * onEventNotified sends a NoticeCreateMail to the given user.
 */
package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventDispatcher;
import com.zensario.base.tool.event.EventType;
import com.zensario.book.domain.Notice;
import com.zensario.model.Model;

import java.util.List;

public final class NoticeCreateHandler extends EventDispatcher {
	
	private final NoticeEventHelper noticeHelper;
	
	public NoticeCreateHandler() {
		super(EventType.NOTICE_CREATE);
		this.noticeHelper = new NoticeEventHelper();
	}
	
	@Override
	protected final void prepareEvent(final Event event, final Model model, final User user) {
		final Notice notice = (Notice) model;
		event.setTitle(this.noticeHelper.buildTitle(this.getEventType(), user, notice));
		event.setContent(notice.getDescriptionHtml());
		// The notice subject doubles as the book id, so the link opens that book's view page.
		event.setUrl("/!#/r/book/view/" + notice.getSubject());
	}

	@Override
	protected final List getTargetUsers(final Model model) {
		final Notice notice =(Notice) model;
		return this.noticeHelper.findWatchers(notice);
	}

	@Override
	protected final void onEventNotified(final Event event, final Model model, final User user) {
		final Notice notice = (Notice)model;
		new NoticeCreateMail(user, notice).sendAll();
	}
	
}
