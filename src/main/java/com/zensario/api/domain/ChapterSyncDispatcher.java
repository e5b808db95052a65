/*
 * Refreshes a chapter's externally synced elements. It groups the chapter's elements by their
 * es_id config value and looks up that system. It then creates one handler per system the accessor
 * may access and calls updateElements with that system's group. Elements with a blank es_id are
 * ignored. So are groups whose system is unknown, is not accessible or yields no handler.
 */
package com.zensario.api.domain;

import com.zensario.base.domain.User;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

// 章节同步调度器
public final class ChapterSyncDispatcher {

    // 同步章节内容
    public final void syncChapter(Chapter chapter, User accessor) {
        Map<String, List<ChapterElement>> chapterElements = new HashMap<>();
        chapter.getElements().forEach(ce -> {
            String eid;
            if (StringUtils.isNotBlank(eid = ce.getConfigString("es_id", null))) {
                List<ChapterElement> list;
                (list = chapterElements.computeIfAbsent(eid, k -> new ArrayList<>())).add(ce);
            }
        });
        Locale locale = chapter.getBook().getLocale();
        // Handlers are resolved in a first pass so that no update starts before every system has
        // been checked.
        Map<String, ChapterElementSync> system2SyncCache = new HashMap<>();
        chapterElements.keySet().forEach(sysid -> {
            ExternalSystem system;
            if ((system = ExternalSystem.findBySysidOrNull(sysid)) != null && system.canAccess(accessor)) {
                ChapterElementSync handler;
                if ((handler = system.createHandler(locale)) != null) {
                    system2SyncCache.put(sysid, handler);
                }
            }
        });
        system2SyncCache.forEach((sysid, handler) -> {
            List<ChapterElement> list = chapterElements.get(sysid);
            handler.updateElements(list);
        });
    }
}
