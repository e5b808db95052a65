/*
 * Builds a timeline for one chapter: a creation event first, then the chapter's element revisions,
 * read oldest first and grouped into blocks. A block is flushed into one event whenever the day
 * changes or a different user made the next revision, and once more at the end. One
 * RevisionSummary is reused for every block, and the creator field carries the previous revision's
 * author between callback calls. A logged-in request user is needed for the time zone.
 */
package com.zensario.analytics.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Users;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.model.SortType;
import com.zensario.time.TextFragment;
import com.zensario.time.TimelineBuilder;
import com.zensario.time.TimelineTimes;

import java.time.LocalDateTime;
import java.time.ZoneId;

public final class ChapterTimeline {
	final Chapter chapter;
	private String creator;

	public ChapterTimeline(Chapter chapter) {
		this.chapter = chapter;
	}

	public final TimelineBuilder buildTimeline() {
		ZoneId zoneId = RequestContext.requireUser().getZoneId();

		TimelineBuilder timelineBuilder = new TimelineBuilder();
		timelineBuilder.addEvent(TimelineTimes.fromModel(chapter, zoneId),
				new TextFragment(writer -> {
					writer.openTag(new Object[] { "b" }).appendText(Users.getDisplayName(chapter.getCreator()))
							.openTag(new Object[] { "/b" });
					writer.openTag(new Object[] { "p" }).appendI18n("label.timeline_create_chapter");
				}))
				.putAttribute("data-userid", this.creator = chapter.getCreator());

		RevisionSummary summary = new RevisionSummary(this);
		ChapterElementHelper.forEachElementSorted((condition) -> {
			condition.addEqual("CHAPTER_ID", chapter.getId());
		}, (element) -> {
			LocalDateTime when = TimelineTimes.fromModel(element, zoneId);

			// Flushing before addDay keeps a block from spanning two days.
			if (timelineBuilder.isNewDay(when)) {
				addRevisionBlock(timelineBuilder, zoneId, summary);
				timelineBuilder.addDay(when);
			}

			String userId = element.getCreator();
			if (!userId.equals(creator)) {
				addRevisionBlock(timelineBuilder, zoneId, summary);
			}

			creator = userId;
			summary.recordRevision(element);
		}, SortType.ASC);
		addRevisionBlock(timelineBuilder, zoneId, summary);

		return timelineBuilder;
	}

	private static void addRevisionBlock(TimelineBuilder builder, ZoneId zoneId, RevisionSummary summary) {
		// Revisions that cancelled each other out produce no event.
		if (summary.hasNoChanges()) {
			return;
		}

		ChapterElement firstRevision = summary.firstElement();
		builder.addEvent(TimelineTimes.fromModel(firstRevision, zoneId),
				new TextFragment(writer -> {
					writer.openTag(new Object[] { "b" }).appendText(Users.getDisplayName(firstRevision.getCreator()))
							.openTag(new Object[] { "/b" });
					summary.render(writer);
				}))
				.putAttribute("data-userid", firstRevision.getCreator());
	}
}
