package com.zensario.analytics.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Users;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.model.SortType;
import com.zensario.time.ModelTimes;
import com.zensario.time.TimelineBuilder;
import com.zensario.time.TimelineContent;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Builds a timeline for one chapter: its creation, then revision blocks grouped by period and by
 * consecutive author.
 */
public final class ChapterTimeline {
	final Chapter chapter;
	private String creator;

	public ChapterTimeline(Chapter chapter) {
		this.chapter = chapter;
	}

	public final TimelineBuilder buildTimeline() {
		// Times are shown in the current user's zone; a request user is required.
		ZoneId zoneId = RequestContext.requireUser().getZoneId();

		TimelineBuilder timelineBuilder = new TimelineBuilder();
		timelineBuilder.addItem(ModelTimes.toLocalDateTime(chapter, zoneId),
				new TimelineContent(writer -> {
					writer.tag(new Object[] { "b" }).text(Users.getDisplayName(chapter.getCreator()))
							.tag(new Object[] { "/b" });
					writer.tag(new Object[] { "p" }).message("label.timeline_create_chapter");
				}))
				.setAttribute("data-userid", this.creator = chapter.getCreator());

		RevisionSummary summary = new RevisionSummary(this);
		ChapterElementHelper.forEachElementSorted((condition) -> {
			condition.addEqual2("CHAPTER_ID", chapter.getId());
		}, (element) -> {
			LocalDateTime when = ModelTimes.toLocalDateTime(element, zoneId);

			// A new period flushes the pending block before the period starts, so a block never
			// spans two periods.
			if (timelineBuilder.isNewPeriod(when)) {
				addRevisionBlock(timelineBuilder, zoneId, summary);
				timelineBuilder.startPeriod(when);
			}

			String userId = element.getCreator();
			// A change of author also flushes; consecutive revisions by one user share a block.
			if (!userId.equals(creator)) {
				addRevisionBlock(timelineBuilder, zoneId, summary);
			}

			creator = userId;
			summary.recordRevision(element);
		}, SortType.ASC);
		// Flushes the last pending block after the walk.
		addRevisionBlock(timelineBuilder, zoneId, summary);

		return timelineBuilder;
	}

	private static void addRevisionBlock(TimelineBuilder builder, ZoneId zoneId, RevisionSummary summary) {
		// Blocks whose changes cancelled out produce no item.
		if (summary.hasNoChanges()) {
			return;
		}

		ChapterElement firstRevision = summary.firstElement();
		builder.addItem(ModelTimes.toLocalDateTime(firstRevision, zoneId),
				new TimelineContent(writer -> {
					writer.tag(new Object[] { "b" }).text(Users.getDisplayName(firstRevision.getCreator()))
							.tag(new Object[] { "/b" });
					summary.render(writer);
				}))
				.setAttribute("data-userid", firstRevision.getCreator());
	}
}
