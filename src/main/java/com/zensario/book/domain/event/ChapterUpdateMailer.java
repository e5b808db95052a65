/*
 * Sends digest mails for a batch of updated chapters to each watcher of the chapter's book,
 * skipping the chapter's updater and anyone with update mail turned off. Subject and body text are
 * cached per chapter and locale, so watchers who share a locale reuse one rendered message. The
 * static lastSentTime links batches: each digest diffs a chapter from the previous send time to
 * this mailer's creation time, and send moves it forward at the end.
 */
package com.zensario.book.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.domain.Watch;
import com.zensario.base.domain.WatchType;
import com.zensario.base.domain.Watches;
import com.zensario.base.tool.event.EventCreatorScheduler;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.Mail;
import com.zensario.base.tool.mail.MailSender;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.scheduler.IntervalSchedulerInstance;
import com.zensario.base.tool.scheduler.SchedulerManager;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.html.HtmlLink;
import com.zensario.book.domain.Chapter;
import com.zensario.system.domain.NotificationSettings;
import com.zensario.util.AppUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class ChapterUpdateMailer {	
	
	/**
	 * Shared by all instances; 0 means no batch has been sent yet in this process.
	 */
	private static long lastSentTime;
	
	/**
	 * Upper bound of every diff link this mailer builds, and the lower bound for the next batch.
	 */
	private final long createdTime;
	
	private final Collection<Chapter> chapters;
	
	private final Map<String, String> cachedBodies = new HashMap<String, String>();
	
	private final Map<String, String> cachedDigests = new HashMap<String, String>();
	
	private final EventMessageBuilder titles = new EventMessageBuilder();

	public ChapterUpdateMailer(final Collection<Chapter> pendingChapters) {
		this.chapters = pendingChapters;
		this.createdTime = System.currentTimeMillis();
	}

	public final void send() {
		for (Chapter chapter : this.chapters) {
			for (Watch watch : Watches.findWatches(WatchType.BOOK, chapter.getBook().getId())) {
				// Exclude the editor
				if (watch.getCreator().equals(chapter.getUpdater())) { 
					continue;
				}
				
				final User accessor = Users.findUser(watch.getCreator());
				
				final NotificationSettings settings = new NotificationSettings(accessor);
				if (!settings.isMailEnabled(EventType.CHAPTER_CONTENT_UPDATE)) {
					continue;
				}
				
				final Mail mail = new Mail();
				mail.setRecipient(accessor.getEmail());
				mail.setSubject(this.getBody(accessor, chapter));
				mail.setType(MailType.CHAPTER_CONTENT_UPDATE);
				// The key combines chapter id and locale, such as 42_en_US, so the digest varies
				// by language but not by recipient.
				final String cacheKey = cacheKey(accessor.getLocale(), chapter);
				String content = this.cachedDigests.get(cacheKey);
				if (content == null) {
					final XmlWriter xml = new XmlWriter();
					final IntervalSchedulerInstance scheduler = (IntervalSchedulerInstance) SchedulerManager.getInstance()
							.getTasks().get(EventCreatorScheduler.class.getCanonicalName());
					// The scheduler interval is in seconds; with an interval of 300, the first
					// diff starts 1800 seconds (1,800,000 ms) before createdTime.
					if (ChapterUpdateMailer.lastSentTime == 0L) {
						// Nothing sent yet: let the diff start six scheduler intervals back
						ChapterUpdateMailer.lastSentTime = this.createdTime
								- TimeUnit.MILLISECONDS.convert(scheduler.getInterval() * 6L, TimeUnit.SECONDS);
					}
					final String statement = this.getBody(accessor, chapter) + " " +
							HtmlLink.link(
									AppUtils.getDomainUrlWithSlash() + "r/differ/diff_chapter_point/" + chapter.getId() + "/" + ChapterUpdateMailer.lastSentTime + "/" + this.createdTime,
									I18n.translateIn(accessor.getLocale(), "label.view"));
					titles.appendText(xml, statement);
					content = xml.toString();
					this.cachedDigests.put(cacheKey, content);
				}
				mail.setMessage(content);
				
				final MailSender sender = new MailSender();
				sender.send(mail);
			}
		}
		
		// Update the last send timestamp
		ChapterUpdateMailer.lastSentTime = this.createdTime;
	}
	
	/**
	 * Results are cached in cachedBodies; the text depends only on chapter and locale, so the
	 * recipient is used just for its locale.
	 */
	private String getBody(final User accessor, final Chapter chapter) {
		final Locale locale = accessor.getLocale();
		
		final String cacheKey = cacheKey(locale, chapter);
		
		String body = this.cachedBodies.get(cacheKey);
		if (body == null) {
			body = this.buildBody(locale, chapter);
			
			this.cachedBodies.put(cacheKey, body);
		}
		
		return body;
	}

	/**
	 * Formats the 'label.event_for_chapter_content_update' key with the 'book - chapter' title;
	 * the result serves as the mail subject and the start of the body.
	 */
	private String buildBody(final Locale locale, final Chapter chapter) {
		final String titleNui = this.titles.getChapterTitle(chapter);
		
		final String body = I18n.formatIn(locale, "label.event_for_chapter_content_update", titleNui);
		return body;
	}

	private static String cacheKey(final Locale locale, final Chapter chapter) {
		return chapter.getId() + "_" + locale.toString();
	}

}
