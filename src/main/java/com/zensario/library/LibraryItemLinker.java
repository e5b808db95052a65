/*
 * Attaches stored records to a library's items in bulk. Three queries load the books, the public
 * publishings and the chapters referenced by the library's document and menu-document items, each
 * into its own map. A final pass sets the library on every item and looks up each document item's
 * book, publishing and chapter in those maps. The number of queries therefore does not grow with
 * the number of items. When an item's URL matches no chapter, a cached element lookup is used
 * instead.
 */
package com.zensario.library;

import com.zensario.base.domain.Preference;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingType;
import com.zensario.model.ModelQueries;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

final class LibraryItemLinker {

    /**
     * The given items are changed in place. Lookups only find records that this library's document
     * items reference.
     */
    final void linkItemDocuments(Library library, List<LibraryItem> items) {
        Library libraryForBook = library;
        Map<String, Book> bookById = new HashMap<>();
        // Books are selected where R_ID appears among the R_BOOK_ID values of this library's
        // document items that have a non-null book id.
        ModelQueries.forEach(Book.class, bookCondition -> {
            bookCondition.addInSubquery("R_ID", "R_BOOK_ID", "R_LIBRARY_ITEM", itemCondition -> {
                itemCondition.addEqual("R_LIBRARY_ID", libraryForBook.getId());
                itemCondition.addInValues("R_TYPE", LibraryType.DOCUMENT, LibraryType.MENU_DOCUMENT);
                itemCondition.addIsNotNull("R_BOOK_ID");
            });
        }, book -> bookById.put(book.getId(), book));
        Map<String, Book> bookLookup = bookById;

        Library libraryForPublishing = library;
        Map<String, Publishing> publishingByBookId = new HashMap<>();
        ModelQueries.forEach(Publishing.class, publishingCondition -> {
            // Only public publishings are loaded. When SUPPORT_TAG_PUBLISHING is on, they are
            // further limited to the ALWAYS_PRESENT type.
            publishingCondition.addEqual("R_IS_PUBLIC", Boolean.TRUE);
            if (Preference.SUPPORT_TAG_PUBLISHING.isTrue()) {
                publishingCondition.addEqual("R_TYPE", PublishingType.ALWAYS_PRESENT);
            }
            publishingCondition.addInSubquery("R_BOOK_ID", "R_BOOK_ID",
                    "R_LIBRARY_ITEM", itemCondition -> {
                itemCondition.addEqual("R_LIBRARY_ID", libraryForPublishing.getId());
                itemCondition.addInValues("R_TYPE", LibraryType.DOCUMENT, LibraryType.MENU_DOCUMENT);
                itemCondition.addIsNotNull("R_BOOK_ID");
            });
        }, publishing -> {
            // When several publishings share a book id, the first one returned is kept and the
            // later ones are ignored.
            if (!publishingByBookId.containsKey(publishing.getBookId())) {
                publishingByBookId.put(publishing.getBookId(), publishing);
            }
        });
        Map<String, Publishing> publishingLookup = publishingByBookId;

        // Chapter ids are the item URLs, so the map is keyed by URL
        Library libraryForChapter = library;
        Map<String, Chapter> chapterByUrl = new HashMap<>();
        ModelQueries.forEach(Chapter.class, chapterCondition -> {
            chapterCondition.addInSubquery("R_ID", "R_URL", "R_LIBRARY_ITEM", itemCondition -> {
                itemCondition.addEqual("R_LIBRARY_ID", libraryForChapter.getId());
                itemCondition.addInValues("R_TYPE", LibraryType.DOCUMENT, LibraryType.MENU_DOCUMENT);
                itemCondition.addIsNotNull("R_URL");
            });
        }, chapter -> chapterByUrl.put(chapter.getId(), chapter));
        Map<String, Chapter> chapterLookup = chapterByUrl;

        for (LibraryItem item : items) {
            item.setLibrary(library);
            // Only item types that support documents are linked. Every other item just gets its
            // library set.
            if (item.getType().supportDocument()) {
                String bookId = item.getStringAttribute("R_BOOK_ID");
                // A book id with no match sets the publishing or book to null, replacing any
                // earlier value.
                item.setPublishing(publishingLookup.get(bookId));
                item.setBook(bookLookup.get(bookId));
                String url = item.getUrl();
                // A blank URL leaves both the chapter and the element unset.
                if (StringUtils.isNotBlank(url)) {
                    Chapter chapter = chapterLookup.get(url);
                    if (chapter != null) {
                        item.setChapter(chapter);
                    } else {
                        // When the URL is not a chapter id, the element is found through
                        // ChapterElementHelper's cached lookup.
                        item.setElement(ChapterElementHelper.findElementCached(url));
                    }
                }
            }
        }
    }
}
