package com.zensario.analytics.domain;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.ChapterElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Accumulates one block of revisions and nets out the changes per element id; render() resets it
 * for the next block.
 */
final class RevisionSummary {
	private final List<ChapterElement> elements;
	private final Set<String> inserted;
	private final Set<String> updated;
	private final Set<String> deleted;
	private final Set<String> restored;
	private ChapterTimeline owner;

	RevisionSummary(ChapterTimeline owner) {
		this.owner = owner;
		this.elements = new ArrayList<>();
		this.inserted = new HashSet<>();
		this.updated = new HashSet<>();
		this.deleted = new HashSet<>();
		this.restored = new HashSet<>();

	}

	final ChapterElement firstElement() {
		return elements.get(0);
	}

	final boolean hasNoChanges() {
		return inserted.isEmpty() && updated.isEmpty() && deleted.isEmpty() && restored.isEmpty();
	}

	final void recordRevision(ChapterElement revisionElement) {
		elements.add(revisionElement);
		String id = revisionElement.getId();
		// Revision types other than the four below are recorded in elements but change no set.
		switch (revisionElement.getStringAttribute("R_REVISION_TYPE")) {

		case "INSERT":
			inserted.add(id);
			break;

		case "UPDATE":
			// Updates to an element inserted or restored in this block are folded into that
			// change.
			if (inserted.contains(id)) {
				// nothing
			} else if (restored.contains(id)) {
				// nothing
			} else {
				updated.add(id);
			}
			break;

		case "DELETE":
			// Deleting something inserted or restored in this block cancels it out instead of
			// counting a delete.
			if (inserted.contains(id)) {
				inserted.remove(id);
			} else if (restored.contains(id)) {
				restored.remove(id);
			} else {
				updated.remove(id);
				deleted.add(id);
			}
			break;

		case "RESTORE":
			if (inserted.contains(id)) {
				// nothing

			} else if (updated.contains(id)) {
				// nothing

			} else {
				deleted.remove(id);

				// restore back to its original state
				for (ChapterElement test : elements) {
					String revisionType = test.getStringAttribute("R_REVISION_TYPE");
					if ("INSERT".equals(revisionType)) {
						inserted.add(id);
						return;

					} else if ("UPDATE".equals(revisionType)) {
						updated.add(id);
						return;
					}
				}
				restored.add(id);
			}
			break;
		}
	}

	final void render(XmlWriter writer) {
		writer.tag(new Object[] { "p" });

		if (!inserted.isEmpty()) {
			writer.tag(new Object[] { "span" }).message("label.insert").text(":" + " " + inserted.size()).tag(new Object[] { "/span" });
		}
		if (!updated.isEmpty()) {
			writer.tag(new Object[] { "span" }).message("label.update").text(":" + " " + updated.size()).tag(new Object[] { "/span" });
		}
		if (!deleted.isEmpty()) {
			writer.tag(new Object[] { "span" }).message("label.delete").text(":" + " " + deleted.size()).tag(new Object[] { "/span" });
		}
		if (!restored.isEmpty()) {
			writer.tag(new Object[] { "span" }).message("label.restore_revision").text(":" + " " + restored.size()).tag(new Object[] { "/span" });
		}

		long firstTime = elements.get(0).getCreateTimeInMillis();
		// Bounds widened by 1 ms on each side so the compared range includes the first and last
		// revision.
		long startTime = firstTime - 1;
		long lastTime = elements.get(elements.size() - 1).getCreateTimeInMillis();
		long endTime = lastTime + 1;
		writer.tag("a", "href", "#", "data-action", "compare_revision", "data-chapter-id", owner.chapter.getId(), "data-start-time", startTime,
				"data-end-time", endTime)
				.message("label.compare_revision")
				.tag(new Object[] { "/a" });

		// Clearing here is what starts the next block empty; render must run once per block.
		elements.clear();
		inserted.clear();
		updated.clear();
		deleted.clear();
		restored.clear();
	}
}
