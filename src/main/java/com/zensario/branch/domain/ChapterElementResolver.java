/*
 * Turns a list of {sourceId, sourceVersion} entries into chapter elements at those versions. It
 * prefers the chapter's current elements and falls back to revisions or a query. The chapter's
 * book is cached in the request context during the lookup, and the earlier book is put back
 * afterwards.
 */
package com.zensario.branch.domain;

import com.zensario.base.RequestContext;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.model.ModelQueries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ChapterElementResolver {

    final List<ChapterElement> resolveElements(final Chapter chapter, final JsonArray elementData) {
        if (chapter == null || elementData == null) {
            return Collections.emptyList();
        }
        Book previousBook = RequestContext.getModel(Book.class);
        RequestContext.cacheModel(chapter.getBook());
        try {
            Map<String, ChapterElement> idToElement = mapElementById(chapter.getElements());
            List<ChapterElement> result = new ArrayList<>();
            elementData.forEachObject(e -> {
                String sourceId = e.getString("sourceId");
                int sourceVersion = e.getInt("sourceVersion");
                ChapterElement element = idToElement.get(sourceId);
                // A matching version uses the current element, and an id absent from the chapter
                // is queried by id and version. For example, if the chapter holds "a" at version
                // 3, the entry {a,2} asks for revision 2 and keeps version 3 when that revision is
                // missing.
                if (element == null || element.getVersion() == sourceVersion) {
                    if (element == null) {
                        element = ModelQueries.findFirst(ChapterElement.class, sourceId, sourceVersion);
                    }
                } else {
                    ChapterElement revision = element.getRevision(sourceVersion);
                    if (revision != null) {
                        element = revision;
                    }
                }
                // Entries that resolve to nothing are dropped, so the result can be shorter than
                // elementData.
                if (element != null) {
                    result.add(element);
                }
            });
            return result;
        } finally {
            RequestContext.putModel(Book.class, previousBook);
        }
    }

    private static Map<String, ChapterElement> mapElementById(final List<ChapterElement> elements) {
        Map<String, ChapterElement> map = new LinkedHashMap<>();
        for (ChapterElement element : elements) {
            map.put(element.getId(), element);
        }
        return map;
    }

}
