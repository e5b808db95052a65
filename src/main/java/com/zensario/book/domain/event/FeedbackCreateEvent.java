/*
 * Turns a new feedback entry into events for the watchers of the book it concerns. getTargetUsers
 * resolves the book and the optional chapter from the feedback subject and stores them on the
 * feedback as attributes 'b' and 'c'. prepareEvent and onEventNotified read those attributes back,
 * so they rely on getTargetUsers having run first on the same object. prepareEvent fills in the
 * title, HTML content and link, and onEventNotified mails each notified user via
 * FeedbackMailSender.
 */
package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventDispatcher;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.feedback.Feedback;
import com.zensario.book.feedback.ReasonType;
import com.zensario.model.Model;

import java.util.List;
import java.util.Locale;

public final class FeedbackCreateEvent extends EventDispatcher {

	private final EventMessageBuilder titles = new EventMessageBuilder();

	public FeedbackCreateEvent() { 
		super(EventType.BOOK_FEEDBACK_CREATE);
	}
	
	@Override
	protected final void onEventNotified(final Event event, final Model model, final User user) {
		final Feedback feedback = (Feedback) model;
		final Book book = (Book) feedback.getAttribute("b");
		final Chapter chapter = (Chapter) feedback.getAttribute("c");
		
		final FeedbackMailSender mailSender = new FeedbackMailSender(user, book, chapter, feedback);
		mailSender.send();
	}
	
	@Override
	protected final void prepareEvent(final Event event, final Model model, final User user) {
		final Feedback feedback = (Feedback) model;
		final Book book = (Book) feedback.getAttribute("b");
		final Chapter chapter = (Chapter) feedback.getAttribute("c");
		final Locale locale = user.getLocale();
		
		final String titleNui;
		// Feedback on a chapter is titled 'book - chapter'; feedback on a whole book uses only the
		// book title.
		if (chapter != null) {
			titleNui = titles.getChapterTitle(chapter);
		} else {
			titleNui = titles.getBookTitle(book);
		}
		final String wrappedTitle = EventMessageBuilder.wrapObjectName(titleNui);
		
		final String typeNui = feedback.getType().getLabel(locale);
		final String wrappedType = EventMessageBuilder.wrapObjectName(typeNui);
		
		final String title = I18n.formatIn(locale, getEventType().getTitle(), wrappedTitle, wrappedType);
		event.setTitle(title);
		
		final XmlWriter xml = new XmlWriter();
		
		final StringBuilder reasons = new StringBuilder();
		boolean isFirstReason = true;
		// Reasons follow ReasonType's declaration order and are joined with commas, so two set
		// reasons give 'first, second'.
		for (ReasonType reason : ReasonType.values()) {
			if (feedback.hasReason(reason)) {
				if (isFirstReason) {
					reasons.append(reason.getLabel(locale));
					isFirstReason = false;
				} else {
					reasons.append(", ").append(reason.getLabel(locale));
				}
			}
		}
		
		if (reasons.length() > 0) {
			xml.openTag("div", "class", "label");
			xml.appendText(I18n.translateIn(locale, "label.please_tell_us_why_you_didnt_find_this_answer_helpful"));
			// The closing tag is written through openTag with a '/div' name.
			xml.openTag(new Object[]{"/div"});
			xml.appendObject(reasons);
		}
		
		if (feedback.hasComment()) {
			final String commentNui = feedback.getCommentHtml();
			xml.openTag("div", "class", "label");
			xml.appendText(I18n.translateIn(locale, "label.do_you_have_any_other_feedback_about_this_article"));
			xml.openTag(new Object[]{"/div"});
			xml.appendText(commentNui);
		}
		
		// Content is null when neither reasons nor a comment were written.
		final String content = xml.length() == 0 ? null : xml.toString();
		
		event.setContent(content);
		
		// Links to the book, even for feedback on a chapter.
		final String url = EventMessageBuilder.getBookUrl(book.getId());
		event.setUrl(url);
	}
	
	@Override
	protected final List getTargetUsers(final Model model) {
		final Feedback feedback = (Feedback) model;
		
		final String subject = feedback.getSubject();
		// The subject is tried as a chapter id first; if no chapter matches, it is looked up as a
		// book id and the chapter attribute stays null.
		final Chapter chapter = Chapter.findById(subject);
		final Book book;
		if (chapter != null) {
			book = chapter.getBook();
		} else {
			book = BookUtils.findBookById(subject);
		}
		feedback.setAttribute("b", book);
		feedback.setAttribute("c", chapter);
		
		final List<User> watchers = titles.getWatchers(book);
		
		return watchers;
	}
	
}
