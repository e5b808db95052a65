/*
 * A process-wide cache of JSON summaries per book and summary type, filled by RevisionSummary or
 * BookVisitCounter and refreshed incrementally. getSummary is synchronized on the single instance,
 * so concurrent requests compute at most one summary at a time.
 */
package com.zensario.analytics.domain;

import com.zensario.base.RequestContext;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public final class SummaryCache {

    public static final SummaryCache INSTANCE = new SummaryCache();

    private final Map<String, JsonObject> cache;

    private SummaryCache() {
        cache = new HashMap<>();
    }

    public final synchronized JsonObject getSummary(
        final Book book,
        final SummaryType type,
        final boolean bypassCache
    ) {
        // Books that are none of article, blog or book get null and are never cached.
        if(!book.isArticle() && !book.isBlog() && !book.isBook()) {
            return null;
        }

        String key = String.format("%s_%s", book.getId(), type);
        JsonObject json = cache.get(key);

        if(json == null) {
            json = new JsonObject();
            json.putLong("_time", RequestContext.getStartTime());
            // The first fill passes Long.MIN_VALUE as the last fetch time; "_time" records the
            // request start time used for later refreshes.
            json.putAll(computeSummary(book, type, Long.MIN_VALUE));
            cache.put(key, json);
        } else {
            long lastFetchTime = json.getLong("_time");
            long currentTime = RequestContext.getStartTime();
            long duration = currentTime - lastFetchTime;
            // refresh at most once an hour unless the cache is bypassed
            if(bypassCache || duration > (60 * 60 * 1000)) {
                // The timestamp is advanced before the patch is computed from the old fetch time.
                // Each patch key not starting with "_" is added to the cached value, e.g. a cached
                // 10 plus a patched 3 gives 13.
                json.putLong("_time", currentTime);
                JsonObject patch = computeSummary(book, type, lastFetchTime);
                if(patch != null) {
                    for(String k : patch.getKeys()) {
                        if(!k.startsWith("_")) {
                            var value = json.getLong(k) + patch.getLong(k);
                            json.putLong(k, value);
                        }
                    }
                }
            }
        }
        return json;
    }

    private static JsonObject computeSummary(
        final Book book,
        final SummaryType type,
        final long lastFetchTime
    ) {
        if(type == SummaryType.REVISION) {
            return RevisionSummary.countEdits(book, lastFetchTime);
        } else if(type == SummaryType.VISIT) {
            return new BookVisitCounter().countVisits(book, lastFetchTime);
        } else {
            return null;
        }
    }
}
