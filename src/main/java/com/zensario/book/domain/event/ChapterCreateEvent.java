/*
 * Handles the chapter-created event. prepareEvent builds the event title from the triggering user
 * and the chapter, and points its link at the chapter's editor page. getTargetUsers picks the
 * chapter's readers as recipients, and onEventNotified mails each notified user through
 * ChapterCreateMailer.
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

public final class ChapterCreateEvent extends EventDispatcher {
	
	public ChapterCreateEvent() {
		super(EventType.CHAPTER_CREATE);
	}
	
	@Override
	protected final void onEventNotified(final Event event, final Model model, final User accessor) {
		final Chapter chapter = (Chapter) model;
		final ChapterCreateMailer mailer = new ChapterCreateMailer();
		mailer.send(event, accessor);
	}
	
	@Override
	protected final void prepareEvent(final Event event, final Model model, final User accessor) {
		final Chapter chapter = (Chapter) model;
		
		// The trigger user supplies the name and locale used when the title is formatted.
		final User triggerUser = EventQueries.createTriggerUser(chapter, accessor);
		
		final String title = new EventMessageBuilder().getEventMessage(getEventType(), triggerUser, chapter);
		event.setTitle(title);
		// Relative link that the mailer later makes absolute; chapter id 42 gives
		// /r/editor/edit/42.
		final String url = "/r/editor/edit/" + chapter.getId();
		event.setUrl(url);
	}
	
	@Override
	protected final List<User> getTargetUsers(final Model model) {
		final Chapter chapter = (Chapter) model;
		final List<User> users = EventQueries.findChapterReaders(chapter);
		return users;
	}
	
}
