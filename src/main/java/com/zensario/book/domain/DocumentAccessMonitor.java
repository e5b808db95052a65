/*
 * Keeps an in-memory, per-user history of recently opened books and chapters and renders it as
 * JSON. recordAccess runs on each view: it updates the book's ChapterAccessRecord, moves that book
 * to the front of the user's ordered map, and drops books older than a window set in minutes by a
 * preference. getRecentAccess reads that map, skips stale books and asks each record for its
 * recent chapters. Both methods derive the cutoff from the request start time, so they share one
 * window.
 */
package com.zensario.book.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.json.JsonArray;
import com.zensario.project.Project;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DocumentAccessMonitor {

	private static final Logger LOGGER = Logger.getLogger(DocumentAccessMonitor.class.getName());
	
	public static final DocumentAccessMonitor INSTANCE = new DocumentAccessMonitor();
	
	/**
	 * userId to (bookId to record); each inner map is ordered most recently accessed book first.
	 */
	private final ConcurrentHashMap<String, Map<String, ChapterAccessRecord>> accessMap = new ConcurrentHashMap<>();
	
	private DocumentAccessMonitor() {
		
	}

	public final JsonArray getRecentAccess(final String userId) {
		JsonArray access = new JsonArray();
		Map<String, ChapterAccessRecord> records = accessMap.get(userId);
		if (records != null) {
			final long cutoff = getCutoffTime(RequestContext.getStartTime());
			// Iterates over a snapshot that keeps the stored order, most recent book first.
			records = new LinkedHashMap<>(records);
			records.forEach((k, v) -> {
				if (v.lastAccess < cutoff) {
					return; // too old, skipping...
				}
				
				// Books that can no longer be found are left out without error.
				Book book = BookUtils.findBookById(k);
				if (book != null) {
					access.addObject((object) -> {
						object.putString("id", book.getId());
						object.putEnum("type", book.getType());
						object.putString("title", book.formatTitle(new TextMode[] { TextMode.PLAIN_TITLE, TextMode.MD }));
						
						Project project = book.getProject();
						if (project != null) {
							object.putObject("project", (projectObject) -> {
								projectObject.putString("id", project.getId());
								projectObject.putString("name", project.getName());
							});
						}
						
						object.putValue("chapters", v.getRecentChapters(book, cutoff));
					});
				}
			});
		}
		
		return access;
	}
	
	public final void recordAccess(Book book, Chapter chapter) {
		User user = RequestContext.getUser();
		// Does nothing for anonymous requests or when the monitoring preference is off.
		if (user == null || Preference.MONITOR_DOC_ACCESS.isFalse()) {
			return;
		}
		
		try {
			if (book == null) {
				if (chapter == null) {
					return;
				}

				// With only a chapter given, the book comes from the chapter; with neither given,
				// nothing is recorded.
				book = chapter.getBook();
			}
			
			final String userId = user.getId();
			if (!accessMap.containsKey(userId)) {
				accessMap.put(userId, new LinkedHashMap<>());
			}
			
			// A fresh map is built on each call so the current book can be inserted first; it
			// replaces the old map at the end instead of mutating it.
			Map<String, ChapterAccessRecord> newRecords = new LinkedHashMap<>();
			
			final Map<String, ChapterAccessRecord> records = accessMap.get(userId);
			
			final long startTime = RequestContext.getStartTime();
			final long cutoff = getCutoffTime(startTime);
			
			final String bookId = book.getId();
			ChapterAccessRecord record = records.get(bookId);
			if (record == null) {
				record = new ChapterAccessRecord();
			}
			record.recordAccess(chapter, startTime, cutoff);
			newRecords.put(bookId, record);
			
			// Example: with stored order B, C, D, opening C gives the new order C, B, D, minus any
			// stale books.
			for (Map.Entry<String, ChapterAccessRecord> entry : records.entrySet()) {
				final String id = entry.getKey();
				if (bookId.equals(id)) {
					continue;
				}
				
				record = entry.getValue();
				// The stored map is ordered newest first, so the first stale record means every
				// later one is older too; all of them are dropped.
				if (record.lastAccess < cutoff) {
					break;
				}
				
				newRecords.put(id, record);
			}
			
			accessMap.put(userId, newRecords);
		} catch (final Throwable t) {
			LOGGER.log(Level.WARNING, t.getMessage(), t);
		}
	}
	
	/**
	 * Example: a duration of 30 gives time minus 30 × 60 × 1000 = 1,800,000 ms.
	 */
	private static long getCutoffTime(long time) {
		return time - (1000L * 60 * Preference.DOC_ACCESS_MONITOR_DURATION.getInt());
	}
}
