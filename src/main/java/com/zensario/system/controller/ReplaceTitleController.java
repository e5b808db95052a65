/*
 * Replaces text in the titles of chapters or books within one transaction. The request JSON gives
 * the required "find" and "replace" strings and a "values" list of ids. Each matching item is
 * saved and its book invalidated, and one log line records the change and the user.
 */
package com.zensario.system.controller;

import com.zensario.base.RequestContext;
import com.zensario.base.controller.BaseController;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonObject;

import java.util.logging.Logger;

public class ReplaceTitleController extends BaseController {
    private static final Logger LOGGER = Logger.getLogger(ReplaceTitleController.class.getName());

    @Transactional
    public void replace() {
        JsonObject object;
        String find = (object = requestJson()).getRequiredString("find");
        String replace = object.getRequiredString("replace");
        object.forEachString("values", value -> {
            Chapter chapter;

            // Each id is tried as a chapter first and is looked up as a book only when no chapter
            // matches it.
            if ((chapter = Chapter.findById(value)) != null) {
                // String.replace is literal and replaces every occurrence, so find "Part" and
                // replace "Section" turn "Part 1, Part 2" into "Section 1, Section 2".
                chapter.setTitle(chapter.getTitle().replace(find, replace));
                chapter.save();
                // A chapter holds its book's id in R_BOOK_ID, so the owning book is invalidated by
                // id rather than by object.
                BookUtils.invalidateBook(chapter.getStringAttribute("R_BOOK_ID"));
            } else {
                Book book;

                (book = BookUtils.findBookById(value)).setTitle(book.getTitle().replace(find, replace));
                book.save();
                BookUtils.invalidateBook(book);
            }
        });
        LOGGER.info(String.format("title_replaced_from_%1s_to_%2s_by_%3s", find, replace, RequestContext.getUser()));
    }
}
