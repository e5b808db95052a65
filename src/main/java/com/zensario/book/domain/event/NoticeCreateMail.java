/*
 * Builds the localized mail for a created notice. The subject names the notice's creator and its
 * book. The body repeats that subject with a view link, then a separator, then the notice's
 * description HTML.
 */
package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.EventMailer;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Notice;

final class NoticeCreateMail extends EventMailer {

	private final NoticeEventHelper noticeHelper;
	private final Notice notice;
	
	NoticeCreateMail(final User user, final Notice notice) {
		super(user, MailType.NOTICE_CREATE);
		this.noticeHelper = new NoticeEventHelper();
		this.notice = notice;
	}

	@Override
	protected final String buildSubject(final User user) {
		final String displayName = Users.getDisplayName(this.notice.getCreator());
		return I18n.formatIn(user.getLocale(), "label.event_for_create_notice", displayName, this.noticeHelper.describeBook(this.notice));
	}

	@Override
	protected final String buildBody(final User user) {
		// buildSubject is called again with the recipient, so the body headline matches the mail
		// subject in wording and locale. buildNoticeHtml appends the view link after it.
		final XmlWriter xmlWriter = this.noticeHelper.buildNoticeHtml(this.buildSubject(user), user, this.notice);
		NoticeEventHelper.appendSeparator(xmlWriter);
		NoticeEventHelper.appendText(xmlWriter, this.notice.getDescriptionHtml());
		return xmlWriter.toString();
	}
}
