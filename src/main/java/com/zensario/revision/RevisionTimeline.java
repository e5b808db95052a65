/*
 * Turns a revision interval and a book's publishing records into timeline JSON. The output is the
 * current label, the publishing time tags, and, for grouped intervals, a list of revision periods
 * with counts and from/to bounds. The chapter and element constructors differ only in which
 * interval they request; both take the publishings from the book id on the chapter.
 */
package com.zensario.revision;

import com.zensario.base.tool.timeline.RevisionSpan;
import com.zensario.base.tool.timeline.TimelineSection;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.json.JsonObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class RevisionTimeline {

	private final TimelineSection interval;
	private final List<Publishing> publishings;

	public RevisionTimeline(Chapter chapter) {
		this(chapter.getIntervalResultOfGroupRevision(), PublishingLookup.findTimeTagsByBookId(chapter.getStringAttribute("R_BOOK_ID")));
	}

	public RevisionTimeline(ChapterElement element) {
		this(element.getIntervalResultOfRevision(), PublishingLookup.findTimeTagsByBookId(element.getChapter().getStringAttribute("R_BOOK_ID")));
	}

	public RevisionTimeline(TimelineSection interval, List<Publishing> publishings) {
		this.interval = interval;
		this.publishings = publishings;
	}

	public final JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.putObject("current", obj -> {
			obj.putString("name", interval.getLabel());
		});

		// With null publishings the "tags" key is left out. Publishing records that are not time
		// tags are skipped.
		if(publishings!=null) {
			json.putArray("tags", tags -> {
				for(Publishing publishing : publishings) {
					if(publishing.isTimeTag()) {
						tags.addObject(obj -> {
							obj.putString("name", publishing.getDisplayName());
							obj.putLong("time", publishing.getTimeTagInMillis());
						});
					}
				}
			});
		}

		// Revision periods are written only for grouped intervals, so a non-grouped interval
		// yields just the current label and the tags.
		if(interval.isGrouped()) {
			json.putArray("revisions", revisions -> {
				// A mutable holder is needed because the lambda cannot reassign a captured local.
				// It starts at the current wall-clock time.
				AtomicLong end = new AtomicLong(System.currentTimeMillis());

				for(RevisionSpan period: interval.getSections()) {
					revisions.addObject(obj -> {
						obj.putInt("count", period.getCount());
						obj.putString("name", period.getName());
						// Each period ends where the previous one started. For example, with now
						// at 1000 and section starts 800 then 500, the output is {to 1000, from
						// 800} then {to 800, from 500}.
						obj.putLong("to", end.get());

						end.set(period.getStartTime());

						obj.putLong("from", end.get());
					});
				}
			});
		}

		return json;
	}

}
