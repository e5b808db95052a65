/*
 * Tallies feedback per type and per reason, keeps a view of each commented feedback, and renders
 * these as JSON. record is the only writer; counters are AtomicLongs in concurrent maps, created
 * on first use, and a missing counter reads as zero. toJson also asks FeedbackCache about each
 * chapter of the given book, to list the chapters that have feedback.
 */
package com.zensario.book.feedback;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class FeedbackStats {

    private final Map<FeedbackType, AtomicLong> typeCounts;
    private final Map<ReasonType, AtomicLong> reasonCounts;
    /**
     * Comments are appended in record order, and toJson emits them in that order.
     */
    private final List<FeedbackView> comments;

    public FeedbackStats() {
        this.typeCounts = new ConcurrentHashMap<>();
        this.reasonCounts = new ConcurrentHashMap<>();
        this.comments = new ArrayList<>();
    }

    public final void record(final Feedback feedback) {

        final FeedbackType type = feedback.getType();
        // Every recorded feedback bumps exactly one type counter, so a non-empty typeCounts means
        // at least one record.
        this.typeCounts.computeIfAbsent(type, (final FeedbackType k) -> new AtomicLong()).incrementAndGet();

        // A feedback with several reason bits counts once under each of them.
        for (final ReasonType reason : ReasonType.values()) {
            if (feedback.hasReason(reason)) {
                this.reasonCounts.computeIfAbsent(reason, (final ReasonType k) -> new AtomicLong()).incrementAndGet();
            }
        }

        if (feedback.hasComment()) {
            this.comments.add(new FeedbackView(feedback));
        }
    }

    /**
     * An absent key means nothing of that type was recorded, so it reads as 0.
     */
    private long countOf(final FeedbackType type) {
        if (!this.typeCounts.containsKey(type)) {
            return 0;
        }
        return this.typeCounts.get(type).get();
    }

    public final long helpfulCount() {

        long count = 0;

        // CHANGE_REQUEST is in neither sum; e.g. 1 somewhat, 2 very and 1 change request give 3
        // helpful.
        for (final FeedbackType type : new FeedbackType[] {
                FeedbackType.SOMEWHAT_HELPFUL,
                FeedbackType.VERY_HELPFUL,
                FeedbackType.EXTREMELY_HELPFUL
        }) {
            count += this.countOf(type);
        }

        return count;
    }

    public final long notHelpfulCount() {

        long count = 0;

        for (final FeedbackType type : new FeedbackType[] { FeedbackType.NOT_AT_ALL_HELPFUL, FeedbackType.NOT_VERY_HELPFUL }) {
            count += this.countOf(type);
        }

        return count;
    }

    /**
     * The book is used only for the chapters list; every other key comes from this object.
     */
    public final JsonObject toJson(final Book book) {

        final JsonObject json = new JsonObject();

        json.putLong("helpful", this.helpfulCount());
        json.putLong("notHelpful", this.notHelpfulCount());

        json.putArray("types", (final JsonArray array) -> {

            // listed from the most to the least helpful rating
            final FeedbackType[] values = FeedbackType.getValues();

            // getValues leaves out CHANGE_REQUEST, so it never appears among the types.
            for (int i = values.length - 1; i >= 0; i--) {
                final FeedbackType type = values[i];
                array.addObject((final JsonObject typeJson) -> {
                    typeJson.putString("name", type.getLabel());
                    typeJson.putLong("value", FeedbackStats.this.countOf(type));
                });
            }
        });

        json.putArray("reasons", (final JsonArray array) -> {

            // Every reason appears in declaration order, with 0 when none was recorded.
            for (final ReasonType reason : ReasonType.values()) {
                array.addObject((final JsonObject reasonJson) -> {
                    reasonJson.putString("name", reason.getLabel());
                    reasonJson.putLong("value",
                            !FeedbackStats.this.reasonCounts.containsKey(reason) ? 0 : FeedbackStats.this.reasonCounts.get(reason).get());
                });
            }
        });

        json.putArray("comments", (final JsonArray array) -> {
            FeedbackStats.this.comments.forEach((final FeedbackView view) -> array.addValue(view.toJson()));
        });

        json.putArray("chapters", (final JsonArray array) -> {

            final FeedbackCache cache = FeedbackCache.getInstance();

            for (final Chapter chapter : book.getChapters()) {

                // This may build and cache stats for chapters not read yet, querying stored
                // feedback for each.
                final FeedbackStats stats = cache.getStatsForChapter(chapter);
                // Only chapters with at least one type count are listed, with the title as name
                // and the chapter id as value.
                boolean hasFeedback = !stats.typeCounts.isEmpty();

                if (hasFeedback) {
                    array.addObject((final JsonObject chapterJson) -> {
                        chapterJson.putString("name", chapter.resolveTitle(new TextMode[] { TextMode.PLAIN_TITLE, TextMode.REMOVE_MD }));
                        chapterJson.putString("value", chapter.getId());
                    });
                }
            }
        });

        return json;
    }
}
