/*
 * Mails one user about a deleted chapter. The subject is the event title, and the body is that
 * title followed by an absolute link to the event URL, labelled in the user's locale; the mail
 * carries the chapter-delete mail type.
 */
package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.Mail;
import com.zensario.base.tool.mail.MailSender;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.html.HtmlLink;
import com.zensario.util.AppUtils;

final class ChapterDeleteMailer {	
	
	private final EventMessageBuilder titles = new EventMessageBuilder();

	final void send(final Event event, final User accessor) {
		final Mail mail = new Mail();
		mail.setRecipient(accessor.getEmail());
		mail.setSubject(event.getTitle());
		mail.setType(MailType.CHAPTER_DELETE);
		
		final XmlWriter xml = new XmlWriter();
		final String statement = event.getTitle() + " " +
				HtmlLink.link(AppUtils.toAbsoluteUrl(event.getUrl()), I18n.translateIn(accessor.getLocale(), "label.view"));
		titles.appendText(xml, statement);
		
		mail.setMessage(xml.toString());
		
		// Sending comes last, after subject, type and message are all set.
		final MailSender mailSender = new MailSender();
		mailSender.send(mail);
	}

}
