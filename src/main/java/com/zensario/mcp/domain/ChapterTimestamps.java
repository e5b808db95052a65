/*
 * Singleton that remembers, per chapter id, the request start time of the last edit; marking also
 * refreshes the chapter's content.
 */
package com.zensario.mcp.domain;

import com.zensario.base.RequestContext;
import com.zensario.book.domain.Chapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ChapterTimestamps {

    private static final ChapterTimestamps instance = new ChapterTimestamps();
    private final Map<String, Long> chapterTimestamps = new ConcurrentHashMap<>();

    private ChapterTimestamps() {
    }

    public static ChapterTimestamps getInstance() {
        return instance;
    }

    public final void markChapterUpdated(Chapter chapter) {
        chapter.updateContent();
        chapterTimestamps.put(chapter.getId(), RequestContext.getStartTime());
    }

    public final long getChapterTimestamp(String chapterId) {
        Long timestamp = chapterTimestamps.get(chapterId);
        // Chapters never marked in this process report 0.
        return timestamp == null ? 0 : timestamp;
    }

}
