/*
 * Accumulates the revision rows of one timeline block and sorts each element id into inserted,
 * updated, deleted or restored, so that only the net change per element is shown. render writes
 * those counts and a compare link covering the block's time span, then clears every collection so
 * ChapterTimeline can reuse the same object for the next block. render relies on rows being
 * recorded oldest first and on at least one row being present. The static countEdits counts a
 * whole book's revision rows straight from the database.
 */
package com.zensario.analytics.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

	/**
	 * An update to an element already inserted or restored in this block leaves it in that set,
	 * and a delete cancels an insert or restore entirely; otherwise the element moves from updated
	 * to deleted.
	 */
	final void recordRevision(ChapterElement revisionElement) {
		elements.add(revisionElement);
		String id = revisionElement.getId();
		switch (revisionElement.getStringAttribute("R_REVISION_TYPE")) {

		case "INSERT":
			inserted.add(id);
			break;

		case "UPDATE":
			if (inserted.contains(id)) {
				// nothing
			} else if (restored.contains(id)) {
				// nothing
			} else {
				updated.add(id);
			}
			break;

		case "DELETE":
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
				// Looks back through this block's rows for the element, including the row just
				// added, and re-adds it to inserted or updated at the first match. Example:
				// INSERT, DELETE, RESTORE of one id ends with it in inserted; DELETE then RESTORE
				// alone ends with it in restored.
				deleted.remove(id);

				// restore back to its original state
				for (ChapterElement test : elements) {
					if (!id.equals(test.getId())) {
						continue;
					}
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
		writer.openTag(new Object[] { "p" });

		if (!inserted.isEmpty()) {
			writer.openTag(new Object[] { "span" }).appendI18n("label.insert").appendText(":" + " " + inserted.size()).openTag(new Object[] { "/span" });
		}
		if (!updated.isEmpty()) {
			writer.openTag(new Object[] { "span" }).appendI18n("label.update").appendText(":" + " " + updated.size()).openTag(new Object[] { "/span" });
		}
		if (!deleted.isEmpty()) {
			writer.openTag(new Object[] { "span" }).appendI18n("label.delete").appendText(":" + " " + deleted.size()).openTag(new Object[] { "/span" });
		}
		if (!restored.isEmpty()) {
			writer.openTag(new Object[] { "span" }).appendI18n("label.restore_revision").appendText(":" + " " + restored.size()).openTag(new Object[] { "/span" });
		}

		long firstTime = elements.get(0).getCreateTimeInMillis();
		// The range is widened by 1 ms beyond the first and last revision times.
		long startTime = firstTime - 1;
		long lastTime = elements.get(elements.size() - 1).getCreateTimeInMillis();
		long endTime = lastTime + 1;
		writer.openTag("a", "href", "#", "data-action", "compare_revision", "data-chapter-id", owner.chapter.getId(), "data-start-time", startTime,
				"data-end-time", endTime)
				.appendI18n("label.compare_revision")
				.openTag(new Object[] { "/a" });

		elements.clear();
		inserted.clear();
		updated.clear();
		deleted.clear();
		restored.clear();
	}

	// counts the revision rows of all the book's chapters,
	// limited to those created after lastFetchTime when it is set

	static JsonObject countEdits(
		final Book book,
		final long lastFetchTime
	) {
		Connection connection = null;
		try {
			StringBuilder buf = new StringBuilder();
			buf.append("SELECT COUNT(*) FROM ");

			// The table name is resolved inside a RequestContext scope with the book cached.
			RequestContext.runInContext(() -> {
				RequestContext.cacheModel(book);
				buf.append(AppUtils.columnNamer.getTableName(ChapterElement.class));
			});

			buf.append(" WHERE R_CHAPTER_ID IN (SELECT R_ID FROM R_CHAPTER ");
			buf.append("WHERE R_BOOK_ID = ?)");

			// Long.MIN_VALUE means no time filter; the second parameter is bound under the same
			// check, keeping placeholders and bindings in step.
			if(lastFetchTime != Long.MIN_VALUE) {
				buf.append(" AND R_CREATE_TIME > ?");
			}

			connection = ConnectionPool.acquireConnection();

			//noinspection SqlSourceToSinkFlow
			try(
				var statement = connection.prepareStatement(buf.toString())
			) {
				statement.setString(1, book.getId());

				if(lastFetchTime != Long.MIN_VALUE) {
					statement.setTimestamp(2, new Timestamp(lastFetchTime));
				}

				try(
					var rs = statement.executeQuery()
				) {
					JsonObject json = new JsonObject();
					// A COUNT query returns one row, with 0 as the fallback if none comes back.
					json.putLong("numberOfEdits", rs.next() ? rs.getLong(1) : 0L);
					return json;
				}
			}
		} catch(SQLException e) {
			// SQL failures are rethrown unchecked, and the connection is released in every case.
			throw new RuntimeException(e);
		} finally {
			ConnectionPool.releaseConnection(connection);
		}
	}
}
