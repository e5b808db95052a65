/*
 * Serves the feedback statistics page and a summary listing, for each of the user's books in title
 * order, how much rated feedback the book has.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.User;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.feedback.FeedbackCache;
import com.zensario.book.feedback.FeedbackStats;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

public class FeedbackStatisticsController extends BaseController {

    public ViewResult load() {
        return new ViewResult("FeedbackStatistics");
    }

    public JsonArray summary(User user) {
        FeedbackCache cache = FeedbackCache.getInstance();
        JsonArray summary = new JsonArray();
        BookUtils.listBooksSortedByTitle(user).forEach(book -> {
            FeedbackStats stats = cache.getStatsForBook(book);
            // The count is helpful plus not helpful; e.g. 3 and 2 give 5. Books with a total of
            // zero are left out of the summary.
            long totalCount = stats.helpfulCount() + stats.notHelpfulCount();
            if (totalCount > 0) {
                summary.addObject(obj -> {
                    obj.putString("id", book.getId());
                    obj.putLong("count", totalCount);
                });
            }
        });
        return summary;
    }
}
