/*
 * Records chapter content updates as per-reader events and batches the chapters for digest mail.
 * dispatch writes or refreshes one unread event for each reader who has update notifications on,
 * then adds the chapter to pendingChapters. dispatchCombined counts calls and eventually calls
 * flush, which hands the batch to ChapterUpdateMailer and resets both fields.
 */
package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventDispatcher;
import com.zensario.base.tool.event.EventQueries;
import com.zensario.base.tool.event.EventState;
import com.zensario.base.tool.event.EventType;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.system.domain.NotificationSettings;

import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ChapterUpdateEvent extends EventDispatcher {
	
	/**
	 * Keyed by chapter id, so repeated updates to one chapter within a batch keep only the latest
	 * Chapter object.
	 */
	private Map<String, Chapter> pendingChapters = new HashMap<String, Chapter>();
	
	private int pendingCount;

	public ChapterUpdateEvent() {
		super(EventType.CHAPTER_CONTENT_UPDATE);
	}

	@Override
	public final void dispatch(final Model model) {
		final Chapter chapter = (Chapter) model;
		final Book book = chapter.getBook();
		if (book == null) return;
		
		for (User accessor : EventQueries.findChapterReaders(chapter)) {
			final NotificationSettings settings = new NotificationSettings(accessor);
			if (settings.isNotificationEnabled(EventType.CHAPTER_CONTENT_UPDATE)) {
				Event newEvent = null;
				
				// 1. Look for an unread update log of this chapter from the same day.
				final Condition condition = new Condition();
				condition.addEqual("ACCESSOR", accessor.getId());
				condition.addEqual("TARGET_ID", chapter.getId());
				condition.addEqual("TYPE", EventType.CHAPTER_CONTENT_UPDATE);
				condition.addEqual("STATE", EventState.UNREAD);
				
				final GregorianCalendar today = new GregorianCalendar();
				today.setTimeInMillis(chapter.getUpdateTimeInMillis());
				// The window starts at local midnight of the update day. An update at 15:30
				// matches unread events after 00:00 that day, while an unread event from yesterday
				// is left alone and a new event is made.
				final GregorianCalendar dateStart = new GregorianCalendar(
						today.get(GregorianCalendar.YEAR), 
						today.get(GregorianCalendar.MONTH), 
						today.get(GregorianCalendar.DATE), 
						0, 
						0);
				condition.addGreater("EVENT_TIME", new Timestamp(dateStart.getTimeInMillis()));
				final List<Event> updateLogs = ModelQueries.findAll(Event.class, condition);
				
				// 2.2 Reuse the first existing update log.
				if (!updateLogs.isEmpty()) {
					// A reused event keeps its original event time, so the diff link below spans
					// from the day's first unread update to this one.
					newEvent = updateLogs.get(0);
				}
				
				// 2.1 If there is no existing update log, we should create one
				if (newEvent == null) {
					newEvent = new Event();
					
					// For this type, only the reader's locale and the chapter title go into the
					// message, not a user name.
					final String title = new EventMessageBuilder().getEventMessage(getEventType(), accessor, chapter);
					newEvent.setTitle(title);
					final Timestamp eventTime = (Timestamp) chapter.getAttribute("_EVENT_TIME_");
					newEvent.setEventTime(eventTime);
					newEvent.setAccessor(accessor);
					newEvent.setTargetId(chapter.getId());
					newEvent.setType(EventType.CHAPTER_CONTENT_UPDATE);
				}
				
				String newUrl = "/r/differ/diff_chapter_point/" + chapter.getId() + "/";
				// One millisecond is subtracted so the diff starts just before the event; event
				// time 1000 and update time 5000 give .../999/5000.
				newUrl += newEvent.getEventTimeInMillis() - 1;
				newUrl += "/" + chapter.getUpdateTimeInMillis();
				newEvent.setUrl(newUrl);
				
				newEvent.save();
			}
		}
		
		pendingChapters.put(chapter.getId(), chapter);
	}
	
	@Override
	public final void dispatchCombined() {
		// Every seventh call flushes: calls one to six raise pendingCount from 0 to 6, and the
		// seventh sees 6.
		if (pendingCount >= 6) {
			flush();
		} else {
			pendingCount++;
		}
	}
	
	@Override
	public final void flush() {
		try {
			final ChapterUpdateMailer mailer = new ChapterUpdateMailer(pendingChapters.values());
			mailer.send();
		} finally {
			// Start another batch
			pendingChapters = new HashMap<String, Chapter>();
			pendingCount = 0;
		}
	}
	
	@Override
	protected final List<User> getTargetUsers(final Model model) {
		final Chapter chapter = (Chapter) model;
		
		final List<User> accessors = EventQueries.findChapterReaders(chapter);
		
		return accessors;
	}
	
}
