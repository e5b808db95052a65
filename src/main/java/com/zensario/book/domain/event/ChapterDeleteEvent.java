/*
 * Handles the chapter-deleted event the same way chapter creation is handled. The title names the
 * triggering user and the chapter, the chapter's readers are the recipients, and each notified
 * user gets a mail from ChapterDeleteMailer.
 */
package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventDispatcher;
import com.zensario.base.tool.event.EventQueries;
import com.zensario.base.tool.event.EventType;
import com.zensario.book.domain.Chapter;
import com.zensario.model.Model;

import java.util.List;

public final class ChapterDeleteEvent extends EventDispatcher {
	
	public ChapterDeleteEvent() {
		super(EventType.CHAPTER_DELETE);
	}
	
	@Override
	protected final void onEventNotified(final Event event, final Model model, final User accessor) {
		final Chapter chapter = (Chapter) model;
		final ChapterDeleteMailer mailer = new ChapterDeleteMailer();
		mailer.send(event, accessor);
	}
	
	@Override
	protected final void prepareEvent(final Event event, final Model model, final User accessor) {
		final Chapter chapter = (Chapter) model;
		
		final User triggerUser = EventQueries.createTriggerUser(chapter, accessor);
		
		final String title = new EventMessageBuilder().getEventMessage(getEventType(), triggerUser, chapter);
		event.setTitle(title);
		// Links to the owning book's view page, taking the book id from the chapter's R_BOOK_ID
		// string attribute instead of the chapter id; book id 7 gives /!#/r/book/view/7.
		final String url = "/!#/r/book/view/" + chapter.getStringAttribute("R_BOOK_ID");
		event.setUrl(url);
	}
	
	@Override
	protected final List<User> getTargetUsers(final Model model) {
		final Chapter chapter = (Chapter) model;
		final List<User> users = EventQueries.findChapterReaders(chapter);
		return users;
	}
	
}
