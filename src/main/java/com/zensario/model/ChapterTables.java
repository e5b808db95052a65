/*
 * Maps a book to the chapter-element table holding its rows and gathers a book's chapters. Outside
 * a Tomcat deployment every book falls in bucket 0, the base table. tableNameOf follows the book's
 * stored split key, not a fresh hash, which isSplitKeyCurrent compares against.
 */
package com.zensario.model;

import com.zensario.base.RequestContext;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingType;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public final class ChapterTables {

    /**
     * In Tomcat the bucket is the absolute id hash modulo 10: a hash of -37 gives 37 % 10 = 7, so
     * tableNameForIndex names R_CHAPTER_ELEMENT_7.
     */
    public static int hashBucket(String bookId) {
        if (AppUtils.isTomcatDeployment()) {
            return Math.abs(bookId.hashCode()) % 10;
        } else {
            return 0;
        }
    }

    public static String tableNameForIndex(int index) {
        return index == 0 ? "R_CHAPTER_ELEMENT" : String.format("R_CHAPTER_ELEMENT_%d", index);
    }

    /**
     * A null book, which defaultTableName passes when the request holds no Book, fails in Tomcat
     * and falls back to the base table elsewhere.
     */
    public static String tableNameOf(Book book) {
        if (book == null) {
            if (AppUtils.isTomcatDeployment()) {
                throw new IllegalStateException("RequestContext#Book required");
            } else {
                return "R_CHAPTER_ELEMENT";
            }
        } else {
            return tableNameForIndex(book.getSplitKey());
        }
    }

    public static String defaultTableName() {
        return tableNameOf(RequestContext.getModel(Book.class));
    }

    /**
     * Starts from a copy of the book's chapters, so the book's own list is untouched, then appends
     * chapters whose R_BOOK_ID equals a TIME_TAG publishing's id, each marked with that tag's
     * name.
     */
    public static List<Chapter> chaptersWithTags(Book book) {
        List<Chapter> chapters = new ArrayList<>(book.getChapters());
        List<Publishing> tags = ModelQueries.findAll(Publishing.class, c-> {
            c.addEqual("R_BOOK_ID", book.getId());
            c.addEqual("R_TYPE", PublishingType.TIME_TAG);
        });
        for (Publishing tag : tags) {
            ModelQueries.forEach(Chapter.class, c-> c.addEqual("R_BOOK_ID", tag.getId()),
                    chapter -> {
                chapter.setAttribute("tagName", tag.getName());
                chapters.add(chapter);
            });
        }
        return chapters;
    }

    public static boolean isSplitKeyCurrent(Book book) {
        return book.getSplitKey() == ChapterTables.hashBucket(book.getId());
    }
}
