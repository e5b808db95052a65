/*
 * Runs a full-text search over the books the current user can list, narrowed to books, articles
 * and blogs and optionally to given document ids. It makes sure each target book's n-gram index is
 * current, lets NgramBookSearch pick candidates, and returns BookSearcher's count and values.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonObject;
import com.zensario.search.ngram.BookSearcher;
import com.zensario.search.ngram.NgramBookSearch;
import com.zensario.search.ngram.NgramIndexCache;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SearchBooksTool {

    private static final Logger logger = Logger.getLogger(SearchBooksTool.class.getName());

    public static JsonObject searchBooks(JsonObject request) {
        String query = request.getString("query");
        if (StringUtils.isBlank(query)) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("query");
        }

        User user = RequestContext.getUser();
        logger.info(String.format("search(%s)_by_%s", query, user));

        // Books are listed per user and sorted by title; other document kinds are dropped before
        // any id restriction applies.
        List<Book> allBooks = BookUtils.listBooksSortedByTitle(user).stream()
                .filter(book -> book.isBook() || book.isArticle() || book.isBlog())
                .collect(Collectors.toList());

        Set<String> restrictedIds = new HashSet<>();
        // When no ids are collected, every listed book is searched; ids not in the user's list
        // match nothing and are dropped.
        request.forEachString("documentIds", restrictedIds::add);
        List<Book> targetBooks = restrictedIds.isEmpty() ? allBooks : allBooks.stream()
                .filter(book -> restrictedIds.contains(book.getId()))
                .collect(Collectors.toList());

        // No target books returns count 0 with an empty values array, without touching the index.
        if (targetBooks.isEmpty()) {
            return JsonResponse.buildResponse(json -> {
                json.putInt("count", 0);
                json.putArray("values", b -> {
                });
            });
        }

        NgramIndexCache indexCache = NgramIndexCache.getInstance();
        // Only stale indexes are rebuilt, so the search below runs against a current index for
        // each target book.
        for (Book targetBook : targetBooks) {
            if (indexCache.isStale(targetBook)) {
                indexCache.ensureBuilt(targetBook);
            }
        }

        var searcher = new BookSearcher();
        // NgramBookSearch preselects candidate books for the query.
        JsonObject searchResult = searcher.searchBooks(query, NgramBookSearch.search(query, targetBooks), user);
        return JsonResponse.buildResponse(json -> {
            json.putInt("count", searchResult.getInt("count"));
            json.putValue("values", searchResult.getArray("values"));
        });
    }
}
