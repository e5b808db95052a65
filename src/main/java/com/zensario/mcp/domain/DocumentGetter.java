/*
 * Finds a document by docId and returns its id and plain title. For each chapter it returns the
 * id, plain title and type name.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonObject;

import java.util.logging.Logger;

public class DocumentGetter {

    private static final Logger logger = Logger.getLogger(DocumentGetter.class.getName());

    public static JsonObject getDocument(JsonObject args) {
        String docId = args.getString("docId");
        // Only a null docId counts as missing; a blank one is passed on to the lookup.
        if (docId == null) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("docId");
        }
        final Book book = BookUtils.findBookById(docId);
        if (book == null) {
            throw ErrorType.DOC_NOT_EXIST.newException();
        }

        logger.info(String.format("get_document(%s)_by_%s", book, RequestContext.getUser()));

        return JsonResponse.buildResponse(book, el -> {
            el.putString("id", book.getId());
            // PLAIN_TITLE with REMOVE_MD strips markdown, and both the book title and the chapter
            // titles go through it.
            el.putString("title", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
            el.putArray("chapters", (array) -> {
                for (Chapter chapter : book.getChapters()) {
                    array.addObject((so) -> {
                        so.putString("id", chapter.getId());
                        so.putString("title", chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
                        // The chapter type is sent as its enum constant name.
                        so.putString("type", chapter.getType().name());
                    });
                }
            });
        });
    }

}
