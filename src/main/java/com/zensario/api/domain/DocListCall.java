/*
 * Lists every document the API can see, sorted by title: the public books when the API has the
 * published target, plus each id stored in the API's "doc" list. The map keyed by id removes
 * duplicates between the two sources. Stored ids that no longer resolve to a book are skipped.
 */
package com.zensario.api.domain;

import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.DocumentTarget;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocListCall extends ApiRequestHandler
{
    @Override
    public void execute()
    {
        JsonArray bookList = new JsonArray();

        Map<String, Book> books = new HashMap<>();
        if (api.isDocAvailable(DocumentTarget.PUBLISHED.toString())) {
            BookUtils.listPublicBooks().forEach(b -> {
                books.put(b.getId(), b);
            });
        }

        api.getJson().forEachString("doc", bId -> {
            if (!books.containsKey(bId)) {
                final Book b = BookUtils.findBookById(bId);

                if (b != null) {
                    books.put(b.getId(), b);
                }
            }
        });

        List<Book> bookSet = new ArrayList<>(books.values());
        bookSet.sort(Comparator.comparing(Book::getTitle));
        bookSet.forEach(b -> bookList.addValue(b.toJson(JsonMode.API_LIST)));

        putValue("documents", bookList);
    }

}
