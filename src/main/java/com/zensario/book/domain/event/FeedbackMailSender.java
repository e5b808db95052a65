/*
 * Composes and sends the feedback mail for one watcher. The subject names the book or chapter and
 * the feedback type. The body holds that subject with a book link, then the selected reasons and
 * the comment, each block set off by EventMarkup spacer and separator markup.
 */
package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.Mail;
import com.zensario.base.tool.mail.MailSender;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.html.HtmlLink;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.feedback.Feedback;
import com.zensario.book.feedback.ReasonType;
import com.zensario.util.AppUtils;

import java.util.Locale;

public final class FeedbackMailSender {

	private final User user;
	private final Feedback feedback;
	private final Book book;
	private final Chapter chapter;
	
	private final EventMessageBuilder titles = new EventMessageBuilder();
	
	public FeedbackMailSender(final User user, final Book book, final Chapter chapter, final Feedback feedback) {
		this.user = user;
		this.feedback = feedback;
		this.book = book;
		this.chapter = chapter;
	}

	public final void send() {
		final Mail mail = new Mail();
		// Recipient and locale both come from the single user given at construction.
		mail.setRecipient(this.user.getEmail());
		mail.setSubject(buildSubject());
		mail.setType(MailType.BOOK_FEEDBACK_CREATE);

		final Locale locale = this.user.getLocale();
		final XmlWriter xml = new XmlWriter();
		titles.appendText(xml, this.buildSubject() + " " +
				HtmlLink.link(AppUtils.getDomainUrlWithSlash() + this.titles.getBookUrl(book.getId()).replaceFirst("/", ""), I18n.translateIn(locale, "label.view")));
		
		final StringBuilder reasons = new StringBuilder();
		boolean isFirstReason = true;
		// Same reason list as in the event content: labels in ReasonType order, comma-separated,
		// and empty when no reason is set.
		for (ReasonType reason : ReasonType.values()) {
			if (this.feedback.hasReason(reason)) {
				if (isFirstReason) {
					reasons.append(reason.getLabel(locale));
					isFirstReason = false;
				} else {
					reasons.append(", ").append(reason.getLabel(locale));
				}
			}
		}
		
		if (reasons.length() > 0) {
			titles.appendSpacer(xml);
			titles.appendText(xml, I18n.translateIn(locale, "label.please_tell_us_why_you_didnt_find_this_answer_helpful"));
			titles.appendSeparator(xml);
			titles.appendText(xml, reasons.toString());
		}
		
		if (this.feedback.hasComment()) {
			final String commentNui = this.feedback.getCommentHtml();
			
			titles.appendSpacer(xml);
			titles.appendText(xml, I18n.translateIn(locale, "label.do_you_have_any_other_feedback_about_this_article"));
			titles.appendSeparator(xml);
			titles.appendText(xml, commentNui);
		}
		
		// The message is null when nothing was written to the writer.
		final String messageNui = xml.length() == 0 ? null : xml.toString();
		
		mail.setMessage(messageNui);
		
		final MailSender mailSender = new MailSender();
		mailSender.send(mail);
	}
	
	/**
	 * Unlike the event title, the names here are not wrapped, and the
	 * 'label.event_for_create_feedback' key is used instead of the event type's key.
	 */
	private String buildSubject() {
		final Locale locale = this.user.getLocale();
		final String titleNui;
		if (this.chapter != null) {
			titleNui = this.titles.getChapterTitle(this.chapter);
		} else {
			titleNui = this.titles.getBookTitle(this.book);
		}
		final String typeNui = this.feedback.getType().getLabel(locale);
		return I18n.formatIn(locale, "label.event_for_create_feedback", titleNui, typeNui);
	}

}
