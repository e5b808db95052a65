/*
 * Converts posted markdown into chapter elements inserted between two neighbouring elements,
 * holding the chapter's lock, and returns their edit HTML in order. The previous and next ids must
 * be adjacent in the chapter. The conversion records into a CreateCommand that is pushed to the
 * history, so the insertion can be undone.
 */
package com.zensario.editor.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ElementPositionChecker;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.book.editor.history.CreateCommand;
import com.zensario.book.editor.history.HistoryRegistry;
import com.zensario.editor.support.CodeTableStyler;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.markdown.domain.MarkdownConverter;
import com.zensario.theme.numbering.NumberingContext;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.logging.Logger;

public class UploadMarkdownController extends BaseController {

    private static final Logger logger = Logger.getLogger(UploadMarkdownController.class.getName());

    @AccessControl2(roles = {Role.WRITER}, handler = EditorChapterElementAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    @Transactional
    public JsonArray upload(Chapter chapter, JsonObject parameter) {
        String prev = parameter.getString("previous_id");
        String next = parameter.getString("next_id");

        String markdown = parameter.getString("content");

        JsonArray ja;
        Lock lock = EditorLockRegistry.lockForChapter(chapter);
        lock.lock();

        try {
            ElementPositionChecker r = new ElementPositionChecker(chapter);
            // Rejects the request with ELEMENT_UNLINKED before any element is created when the two
            // ids are not next to each other.
            if (!r.isAdjacentPair(prev, next)) {
                throw ErrorType.ELEMENT_UNLINKED.newException();
            }

            // create a history
            CreateCommand history = new CreateCommand(prev, next);

            MarkdownConverter converter = new MarkdownConverter();
            // The converter creates the elements between prev and next and records each one in the
            // history command as it goes.
            converter.convert(chapter, markdown, prev, next, new CodeTableStyler(), history);
            chapter.updateContent();

            // Pushed only after conversion and the chapter refresh succeed; a failure skips it.
            HistoryRegistry.getInstance().push(history, this.request);

            ja = new JsonArray();
            List<ChapterElement> elements = converter.getElements();

            // The output array follows the converter's element order, one HTML string per created
            // element.
            for (ChapterElement element : elements) {
                ja.addString(RendererFactory.create(element).toEditHtml());
            }
        } finally {
            // The lock is released and the numbering context closed whether or not conversion
            // fails.
            lock.unlock();
            NumberingContext.closeContext();
        }
        return ja;
    }

}
