/*
 * Reorders a document's chapters through the API: once the chapter and its document's availability
 * to this Api are checked, it builds the new order in a copy of the chapter list and passes the
 * whole list to updateChapterOrder.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves a chapter inside its document: after the chapter named by "previousId", or to the first
 * place when "previousId" is blank.
 */
public class ChapterMoveCall extends ApiRequestHandler {

    @Override
    public void execute() {
        checkRequired("id", true);
        if (hasErrors()) {
            return;
        }
        Chapter chapter = Chapter.findById(getParameter("id"));
        if (chapter == null) {
            addError(ErrorType.CHAPTER_NOT_EXIST);
            return;
        }
        Book book = chapter.getBook();
        if (!api.isBookAvailable(book)) {
            addError(ErrorType.API_HAS_NOT_DOC);
            return;
        }
        String previousId = getParameter("previousId");
        // A chapter cannot be placed after itself; once it is removed from the list below, its own
        // id would never be found.
        if (chapter.getId().equals(previousId)) {
            addErrorMessage(ErrorType.INVALID_PARAMETER, "previousId");
            return;
        }

        List<Chapter> chapters = new ArrayList<>(book.getChapters());
        // Removing the moved chapter first makes every index refer to the remaining chapters, so
        // the insert cannot leave it in the list twice.
        chapters.removeIf(it -> it.getId().equals(chapter.getId()));
        int index = 0;
        if (previousId != null) {
            // -1 marks "not found" until the loop matches previousId.
            index = -1;
            for (int i = 0; i < chapters.size(); i++) {
                if (chapters.get(i).getId().equals(previousId)) {
                    // Insert just after the match: for chapters A, B and C, moving C after A
                    // leaves [A, B], A sits at 0, so C goes in at 1, giving [A, C, B].
                    index = i + 1;
                    break;
                }
            }
            // The previous chapter must belong to the same document.
            if (index < 0) {
                addErrorMessage(ErrorType.CHAPTER_NOT_EXIST, "previousId");
                return;
            }
        }
        chapters.add(index, chapter);
        book.updateChapterOrder(chapters);
    }
}
