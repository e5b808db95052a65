/*
 * Renders the content of one chapter for the web and returns its elements with id, type, absolute
 * link and rendered HTML. The chapter must exist, and its book must be available to the calling
 * API. A book holder is built for web export using the book's primary publishing, if there is one.
 * The whole book is exported before the chapter's elements are read from the holder. The exporter
 * is closed when the response is built.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.json.JsonArray;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.BookExporter;
import com.zensario.util.AppUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Doc export chapter content api
 */
public class DocChapterContentCall extends ApiRequestHandler {

    @Override
    public void execute() {

        final String chapterId = getParameter("chapterId");

        if (StringUtils.isBlank(chapterId)) {
            addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "chapterId");
            return;
        }

        final Chapter chapter = Chapter.findById(chapterId);
        if (chapter == null) {
            addError(ErrorType.CHAPTER_NOT_EXIST);
            return;
        }

        // Access is checked against the owning book, not the chapter itself.
        final Book book = chapter.getBook();

        if (!api.isDocAvailable(book.getId())) {
            addErrorMessage(ErrorType.API_HAS_NOT_DOC, "docId");
            return;
        }

        final Publishing publishing = PublishingLookup.findPrimaryByBookId(book.getId());
        final BookHolder bookHolder = new BookHolder(book, publishing, ExportType.WEB);
        // Elements are read from the holder's copy of the chapter, not from the one loaded by id.
        final Chapter exportedChapter = bookHolder.findChapter(chapter.getId());
        // Without a primary publishing, links point at the book viewer path, which includes the
        // book id.
        final String baseUrl = publishing != null ? publishing.getLink() : ("/r/viewer/book/" + book.getId());

        try (final BookExporter bookExporter = new BookExporter(bookHolder)) {
            // The book export runs before the single-chapter export, and the chapter's elements
            // are read only after both.
            bookExporter.export();
            BookExporter.exportChapter(exportedChapter);
            final JsonArray elements = new JsonArray();
            bookHolder.getChapterElements(exportedChapter).forEach(element -> {
                // Returning here skips only this element; the rest of the chapter continues.
                if (element.getStyleType().isObjectType()) {
                    // Skip object-type elements.
                    return;
                }
                elements.addObject(
                        elementJson -> {
                            elementJson.putString("id", element.getId());
                            elementJson.putString("type", element.getType());
                            // Each link is absolute and ends in an anchor built from the element's
                            // context id.
                            elementJson.putString("url", AppUtils.toAbsoluteUrl(baseUrl + "#" + element.getContextId()));
                            // Rendering uses no theme, with the WEB export type.
                            elementJson.putString("content", element.render((Theme) null, ExportType.WEB));
                        }
                );
            });
            putValue("elements", elements);
        }
    }

}
