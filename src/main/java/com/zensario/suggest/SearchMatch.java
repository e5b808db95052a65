/*
 * Finds a query in a body of text with the finders made for the search option, keeping the
 * highlighted text and the match count from the first finder that matches. The fields change only
 * on a match, so on a fresh instance with no match getText returns the raw query and getCount
 * returns 0.
 */
package com.zensario.suggest;

import com.zensario.book.domain.SearchOption;
import com.zensario.book.editor.Finder;

import java.util.List;

/**
 * Search match
 */
public final class SearchMatch {

    private final String query;
    private String resultText;
    private int count;

    public SearchMatch(String query) {
        this.query = query;
    }

    public final void search(String body, SearchOption option) {
        List<Finder> finders = Finder.createFinders(body, option);
        // Iterate through defined search strategies until one yields valid matches
        for (Finder finder : finders) {
            // Run the highlight operation to count occurrences
            StringBuilder result = finder.highlight(query);
            int count = finder.getMatchCount();
            // reset is called on every finder tried, after its result and count are read, whether
            // or not that result is kept.
            finder.reset();
            if (count > 0) {
                resultText = result.toString();
                this.count = count;
                break;
            }
        }
    }

    public final String getText() {
        return resultText == null ? query : resultText;
    }

    public final int getCount() {
        return count;
    }

}
