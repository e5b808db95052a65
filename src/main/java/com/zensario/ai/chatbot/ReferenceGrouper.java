/*
 * Turns a list of chatbot search hits into a JSON array of references grouped by book. The
 * constructor copies the hits and records each element's score. buildReferences groups element ids
 * per book in first-seen order, loads each book and its chapter elements, builds one item per
 * element that resolves to an id, and sorts those items by descending score. Books that cannot be
 * found are dropped from the output.
 */
package com.zensario.ai.chatbot;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ReferenceGrouper
{
    private final List<ChatbotResult> elements;
    /**
     * Keyed by elementId; when the same element appears in more than one hit, the later hit's
     * score overwrites the earlier one.
     */
    private final Map<String, Float> scores = new HashMap<>();

    ReferenceGrouper(List<ChatbotResult> elements)
    {
        this.elements = new ArrayList<>(elements);
        this.elements.forEach(e -> scores.put(e.elementId, e.score));
    }

    final JsonArray buildReferences()
    {
        Map<String, Set<String>> bookElements = new LinkedHashMap<>();
        // The LinkedHashMap keeps books in the order of their first hit, while the HashSet drops
        // duplicate element ids within a book.
        elements.forEach(e -> bookElements.computeIfAbsent(e.bookId, k -> new HashSet<>()).add(e.elementId));

        JsonArray references = new JsonArray();
        bookElements.forEach((bookId, elementIds) ->
        {
            Book book = BookUtils.findBookById(bookId);
            if (book == null) return;
            RequestContext.cacheModel(book);

            List<ChapterElement> chapterElements = ChapterElementHelper.findElementsByIdArray(elementIds.toArray(new String[0]));
            List<JsonObject> items = new ArrayList<>();
            for (ChapterElement element : chapterElements)
            {
                JsonObject item = new JsonObject();
                item.putString("elementId", element.getId());
                // Headings reference themselves, with tags stripped from their content for the
                // name. Other elements are referenced by their containing chapter's id and title,
                // so two body elements of one chapter give two items with the same id.
                if (element.isHeading())
                {
                    item.putString("id", element.getId());
                    item.putString("name", TextMode.REMOVE_TAG.get(element.getContent()));
                    Model chapter = element.getChapter();
                    if (chapter != null) item.putValue("chapter", chapter.toJson(JsonMode.SIMPLE));
                }
                else
                {
                    Chapter chapter = element.getChapter();
                    if (chapter != null)
                    {
                        item.putString("id", chapter.getId());
                        item.putString("name", chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                    }
                }
                // Non-heading elements without a chapter never get an id and are left out; the
                // book entry is still emitted even if items ends up empty.
                if (item.hasKey("id")) items.add(item);
            }
            // Highest score first
            items.sort((a, b) ->
            {
                // Elements missing from the score map sort as 0. Comparing the sign of the
                // difference instead of casting it to int keeps small gaps from collapsing: 0.3 vs
                // 0.1 gives a difference of 0.2, which would truncate to 0.
                float scoreA = scores.getOrDefault(a.getString("elementId"), 0f);
                float scoreB = scores.getOrDefault(b.getString("elementId"), 0f);
                float diff = scoreB - scoreA;
                if (diff > 0) return 1;
                if (diff < 0) return -1;
                return 0;
            });
            references.addObject(refEntry ->
            {
                refEntry.putString("bookId", book.getId());
                refEntry.putEnum("bookType", book.getType());
                refEntry.putString("bookTitle", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                refEntry.putArray("items", itemsArray -> items.forEach(itemsArray::addValue));
            });
        });

        return references;
    }
}
