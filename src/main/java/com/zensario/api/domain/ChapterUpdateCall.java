package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.book.domain.Chapter;

/**
 * Replaces a chapter's title and, when given, its subtitle; both are limited to 2000 characters,
 * as in DocUpdateCall.
 */
public class ChapterUpdateCall extends ApiRequestHandler {

    @Override
    public void execute() {
        checkRequired("id", true);
        // Title is required here, so every update replaces it.
        checkParameter("title", true, 2000);
        checkParameter("subtitle", false, 2000);
        if (hasErrors()) {
            return;
        }
        Chapter chapter = Chapter.findById(getParameter("id"));
        if (chapter == null) {
            addError(ErrorType.CHAPTER_NOT_EXIST);
            return;
        }
        // Checked on the chapter's document, so an Api edits chapters only in its own documents.
        if (!api.isBookAvailable(chapter.getBook())) {
            addError(ErrorType.API_HAS_NOT_DOC);
            return;
        }
        chapter.setTitle(getParameter("title"));
        // An absent subtitle leaves the stored one unchanged.
        if (hasParameter("subtitle")) {
            chapter.setSubtitle(getParameter("subtitle"));
        }
        chapter.save();
    }
}
