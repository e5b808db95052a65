/*
 * Builds a map from a chapter id to the ids of books that reuse that chapter once, when the class
 * is initialised. A book reuses a chapter either through a chapter's R_REF_CHAPTER_ID or through
 * an 'include' element. When markChanged reports a chapter change, the cached responses of the
 * chapter's own book and of every referring book are evicted, and each referring book is flagged
 * in two sets. hasChangedBook and hasChangedChapter each consume their own set's flag, so both
 * report true once after a change, and repeated marks before that collapse into one.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.cache.ResponseCache;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Keeps track of all book references and invalidates their page caches.
 * </p>
 */
public class BookChangeDetector {

    private final static Logger LOG = Logger.getLogger(BookChangeDetector.class.getName());

    /**
     * Eager instance: the constructor's database queries run when the class is first initialised.
     */
    private final static BookChangeDetector INSTANCE = new BookChangeDetector();

    public static BookChangeDetector getInstance() {
        return INSTANCE;
    }

    /**
     * Map&lt;target-id, list-of-book-ids&gt; a list-of-book-ids uses the target-id.
     */
    private final Map<String, Set<String>> references = new HashMap<>();

    private BookChangeDetector() {
        // The referenced chapter is the target and the referring chapter's own book is recorded as
        // using it.
        for (Iterator<Chapter> iterator = ModelQueries.findAll(Chapter.class, condition -> condition.addIsNotNull("R_REF_CHAPTER_ID")).iterator(); iterator.hasNext(); ) {
            Model chapter = iterator.next();
            addReference(chapter.getStringAttribute("R_REF_CHAPTER_ID"), chapter.getStringAttribute("R_BOOK_ID"));
        }
        for (final ChapterElement element : ChapterElementHelper.findElementsAcrossBooks(condition -> condition.addEqual("R_TYPE", "include"))) {
            final String content = element.getContent();
            if (content != null) {
                // Include content is split on ';' and only the first part is examined.
                String[] chapterAndSectionId = content.split(";");
                if (chapterAndSectionId.length > 0) {
                    String id = chapterAndSectionId[0];
                    String targetId = null;
                    // An id ending in '_chapter' gives the target directly as its first 16
                    // characters.
                    if (id.endsWith("_chapter")) {
                        targetId = id.substring(0, 16);
                    } else {
                        // A '_section' id is cut the same way, while any other id is used as
                        // given; the element found this way yields its chapter as the target.
                        if (id.endsWith("_section")) {
                            id = id.substring(0, 16);
                        }
                        final Model chapterElement = ChapterElementHelper.findElementCached(id);
                        if (chapterElement != null) {
                            targetId = chapterElement.getStringAttribute("R_CHAPTER_ID");
                        }
                    }
                    // An element that can't be found, or an include element with no chapter, adds
                    // no reference.
                    if (targetId != null) {
                        Chapter chapter = element.getChapter();
                        if (chapter != null) {
                            addReference(targetId, chapter.getBookId());
                        }
                    }
                }
            }
        }
    }

    private void addReference(String targetId, String bookId) {
        // The per-target set is created on first use, and adding the same book twice keeps it
        // once.
        Set<String> targetReferences = references.computeIfAbsent(targetId, id -> new HashSet<>());
        targetReferences.add(bookId);
    }

    /**
     * ConcurrentHashMap key sets, so marking and consuming flags can happen on different threads.
     */
    private final Set<String> changedBooks = ConcurrentHashMap.newKeySet();

    private final Set<String> changedChapters = ConcurrentHashMap.newKeySet();

    /**
     * <p>
     * Marks a book as changed because items referenced in the book have been changed.
     * </p>
     *
     * @param chapter changed item
     */
    final void markChanged(Chapter chapter) {
        // The changed chapter's own book is evicted even when nothing references the chapter; any
        // Throwable is logged, so a failed eviction or lookup doesn't propagate to the caller
        // making the change.
        try {
            ResponseCache.evictContaining(chapter.getBookId());
            String chapterId = chapter.getId();
            Set<String> bookIds = references.get(chapterId);
            if (bookIds != null) {
                for (String bookId : bookIds) {
                    changedBooks.add(bookId);
                    // Both sets get the book id, so each of the two checks below sees the change
                    // independently.
                    changedChapters.add(bookId);
                    ResponseCache.evictContaining(bookId);
                }
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.toString(), t);
        }
    }

    public final boolean hasChangedBook(Book book) {
        return removeIfPresent(changedBooks, book);
    }

    public final boolean hasChangedChapter(Book book) {
        return removeIfPresent(changedChapters, book);
    }

    private static boolean removeIfPresent(Set<String> changedBooks, Book book) {
        // remove returns true only if the id was present, which checks and clears the flag in one
        // step; a null book or id gives false.
        return book != null && book.getId() != null && changedBooks.remove(book.getId());
    }

}
