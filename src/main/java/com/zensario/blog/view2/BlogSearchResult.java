/*
 * Runs a content search over one blog's book and packs the outcome into JSON. The result holds the
 * hit count, the seconds taken, the result items and the ids of alternative keywords matching the
 * query.
 */
package com.zensario.blog.view2;

import com.zensario.blog.view.Blog;
import com.zensario.book.domain.AlternativeKeywordCache;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.json.JsonObject;
import com.zensario.search.content.BookSearcher;
import com.zensario.search.content.SearchResult;

import java.util.List;
import java.util.Set;

public final class BlogSearchResult {

    private final Blog service;
    private final String query;

    public BlogSearchResult(final Book book, final String query) {
        this.service = new Blog(book);
        this.query = query;
    }


    public final JsonObject build() {
        final BookHolder holder = service.getHolder();
        final BookSearcher searcher = new BookSearcher();
        // The elapsed time is read from the same searcher after the search returns, so it covers
        // this query.
        final List<SearchResult> results = searcher.search(holder, query);

        final JsonObject response = new JsonObject();
        response.putInt("count", results.size());
        response.putFloat("elapsedTime", searcher.getElapsedSeconds());
        // The items key is omitted when nothing matched, so a client sees count 0 and no items
        // array.
        if (!results.isEmpty()) {
            response.putArray("items", array -> {
                results.forEach(result -> {
                    array.addValue(result.getResultJson());
                });
            });
        }

        // Keyword suggestions come from the alternative keyword cache for this book and query.
        // They are added only when at least one id is found.
        final Set<String> keywordIds = AlternativeKeywordCache.getInstance().findKeywordIds(holder.getBook(), query);
        if (!keywordIds.isEmpty()) {
            response.putArray("keywordSuggestions", array -> {
                keywordIds.forEach(array::addString);
            });
        }
        return response;
    }
}
