/*
 * Builds the localized mail for a sent notification. The subject names the creator and the
 * notification's own subject. The body repeats that subject, then a separator and the
 * notification's HTML content.
 */
package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.EventMailer;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.text.XmlWriter;

final class NotificationSendMail extends EventMailer {

	private final NotificationHelper notificationHelper;
	private final NotificationSend notification;
	
	NotificationSendMail(final User user, final NotificationSend notification) {
		super(user, MailType.NOTIFICATION_SEND);
		this.notificationHelper = new NotificationHelper();
		this.notification = notification;
	}

	@Override
	protected final String buildSubject(final User user) {
		final String displayName = Users.getDisplayName(this.notification.getCreator());
		return I18n.formatIn(user.getLocale(), "label.event_for_notification_send", displayName, this.notification.getSubject());
	}
	
	@Override
	protected final String buildBody(final User user) {
		final XmlWriter xmlWriter = new XmlWriter();
		// Unlike the notice mails, the headline has no view link. Only a trailing space follows
		// the subject text before the separator.
		NotificationHelper.appendText(xmlWriter, this.buildSubject(user) + " ");
		NotificationHelper.appendSeparator(xmlWriter);
		NotificationHelper.appendText(xmlWriter, this.notification.getContentHtml());
		return xmlWriter.toString();
	}

}
