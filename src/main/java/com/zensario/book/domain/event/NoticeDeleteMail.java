/*
 * Builds the localized mail for a deleted notice. The subject names the notice's creator and its
 * book. The body carries that subject with a view link, then the "value before the change" label
 * and the notice's description.
 */
package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.EventMailer;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Notice;

final class NoticeDeleteMail extends EventMailer {

	private final NoticeEventHelper noticeHelper;
	private final Notice notice;
	
	NoticeDeleteMail(final User user, final Notice notice) {
		super(user, MailType.NOTICE_DELETE);
		this.noticeHelper = new NoticeEventHelper();
		this.notice = notice;
	}

	@Override
	protected final String buildSubject(final User user) {
		final String displayName = Users.getDisplayName(this.notice.getCreator());
		return I18n.formatIn(user.getLocale(), "label.event_for_delete_notice", displayName, this.noticeHelper.describeBook(this.notice));
	}
	
	@Override
	protected final String buildBody(final User user) {
		// Body order: headline with link, spacer, label, separator, old description. The label
		// text is translated into the recipient's locale, the same locale used for the subject.
		final XmlWriter xmlWriter = this.noticeHelper.buildNoticeHtml(this.buildSubject(user), user, this.notice);
		NoticeEventHelper.appendSpacer(xmlWriter);
		NoticeEventHelper.appendText(xmlWriter, I18n.translateIn(user.getLocale(), "label.value_before_the_change"));
		NoticeEventHelper.appendSeparator(xmlWriter);
		NoticeEventHelper.appendText(xmlWriter, this.notice.getDescriptionHtml());
		return xmlWriter.toString();
	}

}
