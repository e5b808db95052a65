/*
 * Publishes a deleted notice as an event to its book's watchers, except the notice's creator, and
 * mails each of them through NoticeDeleteMail. The event content shows the notice's description
 * under a localized "value before the change" label. The link points to the book rather than the
 * notice.
 */
package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventDispatcher;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Notice;
import com.zensario.model.Model;

import java.util.List;
import java.util.Locale;

public final class NoticeDeleteHandler extends EventDispatcher {

	private final NoticeEventHelper noticeHelper;

	public NoticeDeleteHandler() {
		super(EventType.NOTICE_DELETE);
		this.noticeHelper = new NoticeEventHelper();
	}

	@Override
	protected final void prepareEvent(final Event event, final Model model, final User user) {
		final Notice notice = (Notice) model;
		event.setTitle(this.noticeHelper.buildTitle(this.getEventType(), user, notice));
		final Locale locale = user.getLocale();
		
		// Content is built as a label div followed by the description HTML that the notice held
		// when this event was raised.
		final XmlWriter content = new XmlWriter();		
		content.openTag("div", "class", "label");
		content.appendText(I18n.translateIn(locale, "label.value_before_the_change"));
		
		// openTag with "/div" serves as the closing tag, so the description is appended after the
		// label div rather than inside it.
		content.openTag("/div");
		content.appendText(notice.getDescriptionHtml());
		event.setContent(content.toString());
		
		event.setUrl("/!#/r/book/view/" + notice.getSubject());
	}

	@Override
	protected final List getTargetUsers(final Model model) {
		final Notice notice = (Notice) model;
		return this.noticeHelper.findWatchers(notice);
	}

	@Override
	protected final void onEventNotified(final Event event, final Model model, final User user) {
		final Notice origin = (Notice) model;
		new NoticeDeleteMail(user, origin).sendAll();
	}
	
}
