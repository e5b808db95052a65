/*
 * Turns request data about quoted content into a JSON array of element references with book and
 * chapter ids filled in. load reads the parallel contents and elementIds arrays, plus a references
 * map from element id to book id, into instance state. toElements then groups the ids by book and
 * looks up each book's elements to find their chapters. It emits one object per content entry.
 * load must run before toElements, otherwise the result is an empty array.
 */
package com.zensario.mcp.domain;

import com.zensario.book.BookUtils;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.base.RequestContext;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ElementReferenceBuilder {

    private final List<String> contents = new ArrayList<>();
    private final List<String> elementIds = new ArrayList<>();
    private final Map<String, String> elementBookIds = new HashMap<>();

    final void load(JsonObject request) {
        var contentArray = request.getArray("contents");
        var elementIdArray = request.getArray("elementIds");
        // Both arrays are required. If either is missing, nothing is loaded, not even the
        // references, and toElements returns an empty array.
        if (contentArray == null || elementIdArray == null) {
            return;
        }
        var contentValues = new ArrayList<String>();
        var elementIdValues = new ArrayList<String>();
        contentArray.forEachString(contentValues::add);
        elementIdArray.forEachString(elementIdValues::add);
        // The two lists are paired by index and cut to the shorter one. For example, three
        // contents and two element ids keep only the first two pairs.
        var size = Math.min(contentValues.size(), elementIdValues.size());
        for (int i = 0; i < size; i++) {
            this.contents.add(contentValues.get(i));
            this.elementIds.add(elementIdValues.get(i));
        }
        var referenceArray = request.getArray("references");
        if (referenceArray != null) {
            referenceArray.forEachObject(referenceItem -> {
                var bookId = referenceItem.getString("bookId");
                var itemArray = referenceItem.getArray("items");
                if (bookId == null || itemArray == null) {
                    return;
                }
                itemArray.forEachObject(itemValue -> {
                    var elementId = itemValue.getString("elementId");
                    if (elementId != null) {
                        // An element id listed under several books keeps the book id seen last.
                        this.elementBookIds.put(elementId, bookId);
                    }
                });
            });
        }
    }

    final JsonArray toElements() {
        // LinkedHashMap keeps books in first-seen order, and the HashSet drops duplicate element
        // ids within a book. Each book is therefore looked up only once.
        var bookElementIds = new LinkedHashMap<String, Set<String>>();
        for (var elementId : this.elementIds) {
            var bookId = this.elementBookIds.get(elementId);
            if (bookId == null) {
                continue;
            }
            bookElementIds.computeIfAbsent(bookId, _unused -> new HashSet<>()).add(elementId);
        }
        var chapterIdMap = new HashMap<String, String>();
        bookElementIds.forEach((bookId, elementIds) -> {
            var book = BookUtils.findBookById(bookId);
            // Books that cannot be found are skipped, which leaves their elements without a
            // chapter id.
            if (book == null) {
                return;
            }
            RequestContext.cacheModel(book);
            var elements = ChapterElementHelper.findElementsByIdArray(elementIds.toArray(new String[]{}));
            for (var element : elements) {
                var chapter = element.getChapter();
                if (chapter != null) {
                    chapterIdMap.put(element.getId(), chapter.getId());
                }
            }
        });
        var array = new JsonArray();
        // Every loaded pair yields an entry, even when no book or chapter was resolved. In that
        // case bookId or chapterId is passed to putString as null.
        for (int i = 0; i < this.contents.size(); i++) {
            var elementId = this.elementIds.get(i);
            var bookId = this.elementBookIds.get(elementId);
            var chapterId = chapterIdMap.get(elementId);
            var content = this.contents.get(i);
            array.addObject(object -> {
                object.putString("bookId", bookId);
                object.putString("chapterId", chapterId);
                object.putString("elementId", elementId);
                object.putString("content", content);
            });
        }
        return array;
    }
}
