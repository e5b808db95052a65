/*
 * Delivers a NotificationSend to the users it lists itself; no watch lookup is done. The event
 * title formats the event type's pattern with the wrapped creator name and the notification
 * subject. A mail is sent per notified user unless the notification asks to skip mail.
 */
package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventDispatcher;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.model.Model;

import java.util.List;

public final class NotificationSendHandler extends EventDispatcher {

	private final NotificationHelper notificationHelper;
	
	public NotificationSendHandler() {
		super(EventType.NOTIFICATION_SEND);
		this.notificationHelper = new NotificationHelper();
	}

	@Override
	protected final void prepareEvent(final Event event, final Model model, final User user) {
		final NotificationSend notification = (NotificationSend) model;
		
		// Both arguments are wrapped with wrapObjectName before formatting, as
		// NoticeEventHelper.buildTitle does for notices.
		final String title = I18n.formatIn(user.getLocale(), this.getEventType().getTitle(), 
			NotificationHelper.wrapObjectName(Users.getDisplayName(notification.getCreator())),
			NotificationHelper.wrapObjectName(notification.getSubject()));
		
		event.setTitle(title);
		// The event stores getContent, while NotificationSendMail uses getContentHtml for the mail
		// body. No event URL is set here.
		event.setContent(notification.getContent());
	}

	@Override
	protected final List getTargetUsers(final Model model) {
		final NotificationSend notification =(NotificationSend) model;
		return notification.getUsers();
	}

	@Override
	protected final void onEventNotified(final Event event, final Model model, final User user) {
		final NotificationSend origin = (NotificationSend) model;
		// When isSkipMail is true, users still receive the event and only the mail is suppressed.
		if(!origin.isSkipMail()) {
			new NotificationSendMail(user, origin).sendAll();
		}
	}
}
