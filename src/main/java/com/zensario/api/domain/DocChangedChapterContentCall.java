/*
 * Serves incremental sync of a document's content through the API. It parses the time window,
 * finds chapters changed in it from three sources: the chapter's own update time, element
 * revisions and chapter link revisions. It collects their ids in one set. Only when that set is
 * non-empty does it export the whole document for the web and render the changed chapters'
 * elements.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.json.JsonArray;
import com.zensario.model.ModelQueries;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.BookExporter;
import com.zensario.util.AppUtils;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The content of a document's chapters that changed in the window ("from", "to"] (epoch
 * milliseconds; "to" defaults to now and is echoed for the next call's "from"). A chapter counts
 * as changed when it was saved, or an element of it was saved or moved, in the window. Elements are
 * written as in DocChapterContentCall.
 */
public class DocChangedChapterContentCall extends ApiRequestHandler {

    @Override
    public void execute() {
        checkRequired("docId", true);
        checkRequired("from", true);
        if (hasErrors()) {
            return;
        }
        final long from;
        final long to;
        try {
            from = Long.parseLong(getParameter("from"));
            // A "to" that is present but null still falls back to the current time; a non-numeric
            // "from" or "to" both end in the same INVALID_PARAMETER error naming "from/to".
            to = hasParameter("to") && getParameter("to") != null ? Long.parseLong(getParameter("to")) : System.currentTimeMillis();
        } catch (NumberFormatException e) {
            addErrorMessage(ErrorType.INVALID_PARAMETER, "from/to");
            return;
        }
        final Book book = BookUtils.findBookById(getParameter("docId"));
        if (book == null) {
            addError(ErrorType.DOC_NOT_EXIST);
            return;
        }
        if (!api.isBookAvailable(book)) {
            addErrorMessage(ErrorType.API_HAS_NOT_DOC, "docId");
            return;
        }

        // chapters of the document, by id
        final Map<String, Chapter> chapters = new HashMap<>();
        book.getChapters().forEach(chapter -> chapters.put(chapter.getId(), chapter));
        final Set<String> changedIds = new HashSet<>();
        chapters.values().forEach(chapter -> {
            long time = chapter.getUpdateTimeInMillis();
            // The window is open at "from" and closed at "to": with from=1000 and to=2000 a save
            // at 1000 is left out and one at 2000 is kept, so a next call starting at the echoed
            // 2000 does not report it twice.
            if (time > from && time <= to) {
                changedIds.add(chapter.getId());
            }
        });
        // Both revision queries are skipped when the document has no chapters, so neither runs
        // with an empty id list.
        if (!chapters.isEmpty()) {
            final Timestamp start = new Timestamp(from);
            final Timestamp end = new Timestamp(to);
            // element saves
            ModelQueries.forEach(ElementRevision.class, condition -> {
                condition.addGreater("R_CREATE_TIME", start);
                condition.addLessOrEqual("R_CREATE_TIME", end);
                // Restricting to this document's chapter ids keeps revisions of other documents
                // out of changedIds.
                condition.addInValues("R_CHAPTER_ID", chapters.keySet());
            }, revision -> changedIds.add(revision.getChapterId()));
            // element inserts, moves and deletes (the link revisions are grouped by chapter)
            ModelQueries.forEach(ChapterLinkRevision.class, condition -> {
                condition.addGreater("R_CREATE_TIME", start);
                condition.addLessOrEqual("R_CREATE_TIME", end);
                condition.addInValues("R_GROUP", chapters.keySet());
            }, revision -> changedIds.add(revision.getGroup()));
        }

        final JsonArray result = new JsonArray();
        // With no changes the response carries an empty chapters array and no export is started.
        if (!changedIds.isEmpty()) {
            final Publishing publishing = PublishingLookup.findPrimaryByBookId(book.getId());
            final BookHolder bookHolder = new BookHolder(book, publishing, ExportType.WEB);
            // Element URLs are built on the primary publishing's link when one exists, otherwise
            // on the viewer path of the document id.
            final String baseUrl = publishing != null ? publishing.getLink() : ("/r/viewer/book/" + book.getId());
            // Try-with-resources closes the exporter after all changed chapters are written, also
            // when rendering throws.
            try (final BookExporter bookExporter = new BookExporter(bookHolder)) {
                bookExporter.export();
                // in document order
                for (Chapter chapter : book.getChapters()) {
                    if (!changedIds.contains(chapter.getId())) {
                        continue;
                    }
                    // The exported chapter comes from the holder that export() filled, while title
                    // and update time below are read from the source chapter.
                    final Chapter exportedChapter = bookHolder.findChapter(chapter.getId());
                    if (exportedChapter == null) {
                        // not part of the web export
                        continue;
                    }
                    BookExporter.exportChapter(exportedChapter);
                    final JsonArray elements = new JsonArray();
                    bookHolder.getChapterElements(exportedChapter).forEach(element -> {
                        // Elements whose style type is an object type are left out of the elements
                        // array.
                        if (element.getStyleType().isObjectType()) {
                            return;
                        }
                        elements.addObject(elementJson -> {
                            elementJson.putString("id", element.getId());
                            elementJson.putString("type", element.getType());
                            // The element's context id becomes the URL fragment, and
                            // AppUtils.toAbsoluteUrl turns the result into an absolute URL.
                            elementJson.putString("url", AppUtils.toAbsoluteUrl(baseUrl + "#" + element.getContextId()));
                            elementJson.putString("content", element.render((Theme) null, ExportType.WEB));
                        });
                    });
                    result.addObject(chapterJson -> {
                        chapterJson.putString("id", chapter.getId());
                        chapterJson.putString("title", chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
                        chapterJson.putLong("updateTime", chapter.getUpdateTimeInMillis());
                        chapterJson.putValue("elements", elements);
                    });
                }
            }
        }
        putValue("chapters", result);
        // Echoing the resolved "to" lets the caller pass it as the next "from", so consecutive
        // windows meet without gap or overlap.
        putNumber("to", to);
    }
}
