/*
 * Lists the documents the request user may see, optionally narrowed to one project. It returns id
 * and plain title for books, articles and blogs only.
 */
package com.zensario.mcp.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookFilter;
import com.zensario.book.domain.DocumentType;
import com.zensario.json.JsonObject;

import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class DocumentLister {

    private static final Logger logger = Logger.getLogger(DocumentLister.class.getName());

    public static JsonObject listDocuments(JsonObject args) {
        User user = RequestContext.getUser();
        // A null args object is treated the same as an absent projectId.
        String projectId = args == null ? null : args.getString("projectId");

        logger.info(String.format("get_documents(projectId=%s)_by_%s", projectId, user));

        final List<Book> books;
        // A blank projectId lists every book for the user. Otherwise a BookFilter is built from a
        // one-key criteria object holding projectId.
        if (StringUtils.isBlank(projectId)) {
            books = BookUtils.listBooksForUser(user);
        } else {
            final JsonObject jsonCriteria = new JsonObject("projectId", projectId);
            final BookFilter filter = new BookFilter(jsonCriteria);
            books = BookUtils.listBooksForUser(user, filter);
        }

        return JsonResponse.buildResponse(el -> {
            el.putArray("documents", (array) -> {
                for (Book book : books) {
                    DocumentType type = book.getType();
                    // Other document types are dropped only after listing, so they are fetched but
                    // never reach the response.
                    if (type == DocumentType.BOOK || type == DocumentType.ARTICLE || type == DocumentType.BLOG) {
                        array.addObject((so) -> {
                            so.putString("id", book.getId());
                            so.putString("title", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
                        });
                    }
                }
            });
        });
    }

}
