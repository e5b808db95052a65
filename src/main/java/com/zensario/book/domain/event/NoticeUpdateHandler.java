/*
 * Reports notice edits as one combined event per value history rather than one per change. Title
 * and link come from the latest notice. The content shows the current description, then a labelled
 * earlier description taken from the first notice. Recipients are the book's watchers except the
 * notice's creator. Each recipient gets a NoticeUpdateMail built from the first and last notices.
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
import com.zensario.task.domain.event.ValueHistory;

import java.util.List;
import java.util.Locale;

public final class NoticeUpdateHandler extends EventDispatcher {

	private final NoticeEventHelper noticeHelper;

	public NoticeUpdateHandler() {
		super(EventType.NOTICE_UPDATE);
		this.noticeHelper = new NoticeEventHelper();
	}

	@Override
	protected final void prepareCombinedEvent(final Event event, final ValueHistory history, final User user) {
		// The title uses the last history entry, so the creator and book shown reflect the latest
		// state of the notice.
		event.setTitle(this.noticeHelper.buildTitle(this.getEventType(), user, (Notice) history.getLast()));
		final Locale locale = user.getLocale();
		final Notice origin = (Notice) history.getFirst();
		final Notice notice = (Notice) history.getLast();
		
		final XmlWriter content = new XmlWriter();
		content.appendText(notice.getDescriptionHtml());
		content.openTag("div", "class", "label");
		content.appendText(I18n.translateIn(locale, "label.value_before_the_change"));
		
		content.openTag("/div");
		// The "before" text is the first entry's getInitialDescriptionHtml, not its
		// getDescriptionHtml.
		content.appendText(origin.getInitialDescriptionHtml());
		event.setContent(content.toString());
		
		event.setUrl("/!#/r/book/view/" + ((Notice) history.getLast()).getSubject());
	}

	@Override
	protected final List getTargetUsers(final Model model) {
		// This hook receives a single model, so watchers are found from whichever notice the
		// dispatcher passes in.
		final Notice notice =(Notice) model;
		return this.noticeHelper.findWatchers(notice);
	}

	@Override
	protected final void onCombinedNotified(final ValueHistory history, final User user) {
		new NoticeUpdateMail(user, (Notice)history.getFirst(), (Notice)history.getLast()).sendAll();
	}
}
