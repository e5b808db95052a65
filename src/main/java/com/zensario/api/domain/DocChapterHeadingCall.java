/*
 * Builds a nested outline of one chapter's headings for the API response, with a link and tag-free
 * text for each heading. execute checks the chapter and the API's access to its document, then
 * exports the book through a BookExporter. It then walks the chapter elements in order, keeping a
 * map from heading level to the list currently open at that level. getOrCreateHeading supplies the
 * parent that a new list hangs under, inserting pseudo headings where levels are skipped, so the
 * level-1 list ends up as the root of the tree.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.theme.numbering.BookExporter;
import com.zensario.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DocChapterHeadingCall extends ApiRequestHandler
{
    @Override
    public void execute()
    {
        String chapterId = getParameter("chapterId");
        if (StringUtils.isBlank(chapterId)) {
            addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "chapterId");
            return;
        }

        Chapter chapter = Chapter.findById(chapterId);
        if (chapter == null) {
            addError(ErrorType.CHAPTER_NOT_EXIST);
            return;
        }

        Book doc = chapter.getBook();
        if (!api.isDocAvailable(doc.getId())) {
            addErrorMessage(ErrorType.API_HAS_NOT_DOC, "docId");
            return;
        }

        RequestContext.cacheModel(doc);

        Publishing publishing = PublishingLookup.findPrimaryByBookId(doc.getId());
        BookHolder bookHolder = new BookHolder(doc, publishing, ExportType.WEB);
        Chapter hChapter = bookHolder.findChapter(chapter.getId());
        // Heading links point into the primary publishing when one exists, else into the viewer;
        // e.g. with no publishing, book id b1 and element context id h7 give
        // "/r/viewer/book/b1#h7", which is made absolute below.
        String baseUrl = publishing != null ? publishing.getLink()
                : "/r/viewer/book/" + doc.getId();

        // The elements are read only after both export calls, and inside the try, so the exporter
        // is closed once the outline is built.
        try (BookExporter exporter = new BookExporter(bookHolder)) {
            exporter.export();
            BookExporter.exportChapter(hChapter);

            // Level 1 is seeded so the response always has a top list, even when the chapter has
            // no headings.
            Map<Integer, JsonArray> headings = new HashMap<>();
            headings.put(1, new JsonArray());

            // build heading list
            bookHolder.getChapterElements(hChapter).forEach(ce -> {
                if (!ce.getStyleType().isHeading()) {
                    return;
                }

                // The level comes from the element type, e.g. "heading3" gives 3.
                int headingNum = Integer.parseInt(ce.getType().replace("heading", ""));
                // remove all headings whose level is greater
                for (int i = 5; i > headingNum; i--) {
                    headings.remove(i);
                }

                JsonArray hlist = headings.get(headingNum);
                // A missing list means this level opens for the first time under the current
                // parent; e.g. heading1 A then heading3 B creates a pseudo heading2 under A, whose
                // "headings" list holds B, and a later heading2 C joins the pseudo heading2 as its
                // sibling.
                if (hlist == null) {
                    hlist = new JsonArray();
                    headings.put(headingNum, hlist);

                    // also attach it to its parent heading
                    getOrCreateHeading(headings, headingNum - 1).putValue("headings", hlist);
                }
                hlist.addObject(obj -> {
                    obj.putString("id", ce.getId());
                    obj.putString("type", ce.getType());
                    obj.putString("url", AppUtils.toAbsoluteUrl(baseUrl + "#" + ce.getContextId()));
                    obj.putString("content", TextMode.REMOVE_TAG.get(ce.getContent(), TextMode.HTML));
                });
            });

            putValue("headings", headings.get(1));
        }
    }

    // returns the last heading of the given level, creating a pseudo heading when the level is missing
    private JsonObject getOrCreateHeading(Map<Integer, JsonArray> headings, int num)
    {
        // The top list (level 1) exists from the start and may still be empty.
        if (headings.containsKey(num) && !headings.get(num).isEmpty()) {
            JsonArray as = headings.get(num);
            return (JsonObject) as.getItems().get(as.size() - 1);
        }

        // An empty level-1 list is reused here, so a chapter whose first heading is heading2 gets
        // a pseudo heading1 as its root entry.
        JsonArray as = headings.computeIfAbsent(num, k -> new JsonArray());

        JsonObject obj = new JsonObject();
        obj.putString("type", "heading" + num);
        obj.putBoolean("pseudo", true);
        as.addValue(obj);

        // also add its parent; the top list has none
        if (num > 1) {
            // The recursion ends at level 1, linking each new pseudo level to the last real or
            // pseudo heading one level up.
            JsonObject pObj = getOrCreateHeading(headings, num - 1);
            pObj.putValue("headings", as);
        }

        return obj;
    }

}
