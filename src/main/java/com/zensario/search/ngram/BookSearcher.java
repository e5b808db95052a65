/*
 * Runs a keyword query over a list of books and builds a JSON result that groups matched chapter
 * titles and chapter elements under each book. Books are processed in parallel, and for each
 * readable book the n-gram index cache returns scored ids. Those ids are split into chapter ids
 * (prefixed "c:") and element ids, loaded in batched queries, and rendered with highlighted
 * content. Per-book results collect in a concurrent queue and a shared atomic counter, so the
 * order of "values" depends on thread timing while "count" sums the matched items over all books.
 */
package com.zensario.search.ngram;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.search.KeywordHighlighter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BookSearcher {

    private static final Logger LOGGER = Logger.getLogger(BookSearcher.class.getName());

    /**
     * Returns {"count": n, "values": [...]}, where each value holds "book" and a non-empty
     * "elements" array, and books with no loaded matches add nothing. One highlighter is built
     * here and shared by all the book threads.
     */
    public final JsonObject searchBooks(String queryValue, List<Book> books, User user) {
        KeywordHighlighter highlighter = new KeywordHighlighter(queryValue);
        AtomicInteger total = new AtomicInteger();
        ConcurrentLinkedQueue<JsonObject> queue = new ConcurrentLinkedQueue<>();

        books.parallelStream().forEach(book -> {
            // Only books, articles and blogs are searched, and any other kind returns before index
            // work is done; books the user cannot access are skipped next.
            if (!book.isBook() && !book.isArticle() && !book.isBlog()) {
                return;
            }

            if (!book.canAccess(user)) {
                return;
            }

            try {
                // Each book's work runs inside RequestContext.runInContext with the book cached
                // there. Any Throwable from it is caught below and logged with the book, and the
                // other books still complete.
                RequestContext.runInContext(() -> {
                    RequestContext.cacheModel(book);

                    // cachedOnly is false, so a missing or out-of-date index is built here during
                    // the search, which can make the first query for a book slow.
                    Map<String, Double> scores = NgramIndexCache.getInstance().search(book, queryValue, false);

                    if (scores == null || scores.isEmpty()) {
                        return;
                    }

                    // The ids keep the score map's key order, and both the split sets and the
                    // output loop follow that order.
                    List<String> ids = new ArrayList<>(scores.keySet());
                    Set<String> chapterIds = new LinkedHashSet<>();
                    Set<String> elementIds = new LinkedHashSet<>();

                    ids.forEach(id -> {
                        // Chapter-title hits are stored in the index as "c:" plus the chapter id,
                        // so "c:42" becomes chapter id "42"; every other id is an element id.
                        if (id.startsWith("c:")) {
                            chapterIds.add(id.substring(2));
                        } else {
                            elementIds.add(id);
                        }
                    });

                    JsonArray elements = new JsonArray();
                    Map<String, Chapter> chaptersById = new HashMap<>();

                    if (!chapterIds.isEmpty()) {
                        for (Chapter mapped : ModelQueries.findAll(Chapter.class,
                                condition -> condition.addInValues("R_ID", chapterIds))) {
                            chaptersById.put(mapped.getId(), mapped);
                        }
                    }

                    Map<String, ChapterElement> elementsMap = new HashMap<>();
                    Map<String, String> chapterTitles = new HashMap<>();

                    if (!elementIds.isEmpty()) {
                        for (ChapterElement element : ChapterElementHelper.findElements(
                                condition -> condition.addInValues("R_ID", elementIds))) {
                            elementsMap.put(element.getId(), element);
                            // A null placeholder collects each distinct owning chapter id, and the
                            // query below replaces it with that chapter's title.
                            chapterTitles.put(element.getStringAttribute("R_CHAPTER_ID"), null);
                        }
                    }

                    if (!chapterTitles.isEmpty()) {
                        ModelQueries.forEach(Chapter.class,
                                condition -> condition.addInValues("R_ID", chapterTitles.keySet()),
                                mapped -> chapterTitles.put(mapped.getId(),
                                        mapped.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD)));
                    }

                    // Ids whose record was not found by the queries above are skipped and not
                    // counted, so count can be lower than the number of scored ids.
                    for (String id : ids) {
                        if (id.startsWith("c:")) {
                            Chapter chapter = chaptersById.get(id.substring(2));

                            if (chapter != null) {
                                total.incrementAndGet();

                                elements.addObject(json -> {
                                    json.putString("id", chapter.getId());
                                    json.putString("type", "chapter_title");
                                    // Title hits show the highlighted title as content and the
                                    // plain resolved title as the chapter name.
                                    json.putString("content",
                                            highlighter.highlight(
                                                    chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD)));
                                    json.putString("chapter",
                                            chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                                });
                            }
                        } else {
                            ChapterElement element = elementsMap.get(id);

                            if (element != null) {
                                total.incrementAndGet();

                                elements.addObject(json -> {
                                    json.putString("id", element.getId());
                                    json.putString("type", element.getType());

                                    ChapterElement current = element;

                                    // Element content is rendered as web output before
                                    // highlighting. The chapter name is null when the owning
                                    // chapter was not found.
                                    json.putString("content",
                                            highlighter.highlight(RendererFactory.create(current).render(null, ExportType.WEB)));
                                    json.putString("chapter",
                                            chapterTitles.get(element.getStringAttribute("R_CHAPTER_ID")));
                                });
                            }
                        }
                    }

                    JsonObject model = null;

                    if (!elements.isEmpty()) {
                        model = new JsonObject();
                        model.putValue("book", book.toJson(JsonMode.SIMPLE));
                        model.putValue("elements", elements);
                    }

                    JsonObject json = model;

                    if (json != null) {
                        queue.add(json);
                    }
                });
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, book + " / " + e.getMessage(), e);
            }
        });

        // The queue is copied after the parallel forEach has returned, so every book's result is
        // present.
        JsonArray values = new JsonArray(new ArrayList<>(queue));

        return new JsonObject("count", total.get(), "values", values);
    }
}
