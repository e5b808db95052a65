/*
 * Builds the localized mail for an edited notice from two snapshots. The subject and headline use
 * the updated notice. The body then shows the new description and, after a change marker, the
 * original notice's initial description.
 */
package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.EventMailer;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Notice;

final class NoticeUpdateMail extends EventMailer {
	
	private final NoticeEventHelper noticeHelper;
	/**
	 * Source of the "before" text in the mail body.
	 */
	private final Notice originalNotice;
	/**
	 * Supplies the creator, book, link and new description.
	 */
	private final Notice updatedNotice;
	
	NoticeUpdateMail(final User user, final Notice originalNotice, final Notice updatedNotice) {
		super(user, MailType.NOTICE_UPDATE);
		this.noticeHelper = new NoticeEventHelper();
		this.originalNotice = originalNotice;
		this.updatedNotice = updatedNotice;
	}

	@Override
	protected final String buildSubject(final User user) {
		final String displayName = Users.getDisplayName(this.updatedNotice.getCreator());
		return I18n.formatIn(user.getLocale(), "label.event_for_update_notice", displayName,
				this.noticeHelper.describeBook(this.updatedNotice));
	}
	
	@Override
	protected final String buildBody(final User user) {
		// Body order: headline with link, separator, new description, change-value marker, old
		// description.
		final XmlWriter xmlWriter = this.noticeHelper.buildNoticeHtml(this.buildSubject(user), user, this.updatedNotice);
		NoticeEventHelper.appendSeparator(xmlWriter);
		NoticeEventHelper.appendText(xmlWriter, this.updatedNotice.getDescriptionHtml());
		// appendChangeValue receives the recipient's locale so its marker is localized like the
		// subject.
		this.noticeHelper.appendChangeValue(xmlWriter, user.getLocale());
		NoticeEventHelper.appendText(xmlWriter, this.originalNotice.getInitialDescriptionHtml());
		return xmlWriter.toString();
	}

}
