/*
 * Counts edits per day over a date range, for one book or for all books, and optionally per
 * chapter through ChapterEditSummary. The constructor pre-creates one zero DayBucket per day from
 * start through end. record adds an edit to the total, to the bucket of the day it was created,
 * and to its chapter's summary. toJson writes the book, the total, all day buckets and any chapter
 * summaries.
 */
package com.zensario.analytics.domain;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonObject;
import com.zensario.util.MfDate;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class BookEditSummary {
    private Book book;
    // map key value is start date
    private final Map<String, DayBucket> dailyBuckets;
    private final Map<String, ChapterEditSummary> chapterSummaries;
    private long editCount;

    public BookEditSummary(Book book, MfDate start, MfDate end) {
        this(start, end);
        // fails early on a null book
        book.getId();
        this.book = book;
    }

    public BookEditSummary(MfDate start, MfDate end) {
        // A TreeMap keeps the buckets sorted by their compact date key, which is the order in
        // which toJson writes them.
        dailyBuckets = new TreeMap<>();
        chapterSummaries = new HashMap<>();

        MfDate current = start;
        // For start D and end D+2 the loop adds D and D+1, then the end step adds D+2, giving
        // three buckets; if start is not before end, only the end bucket exists.
        for(; current.isBefore(end); current = current.plusDays(1)) {
            String key = current.toCompactString();
            dailyBuckets.put(key, new DayBucket(current));
        }
        String key = end.toCompactString();
        dailyBuckets.put(key, new DayBucket(end));
    }

    public final void record(ChapterElement element) {
        record(null, element);
    }

    public final void record(Chapter chapter, ChapterElement modification) {
        editCount++;

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(modification.getCreateTimeInMillis());
        MfDate start = new MfDate(calendar);

        String key = start.toCompactString();
        // An edit on a day outside the pre-built range gets a new bucket here instead of being
        // dropped.
        DayBucket bucket = dailyBuckets.computeIfAbsent(key, k -> new DayBucket(start));
        bucket.increment();

        // A null chapter, as passed by the one-argument record, skips the chapter breakdown.
        if(chapter != null) {
            ChapterEditSummary chapterSum = chapterSummaries.get(chapter.getId());
            if(chapterSum == null) {
                chapterSum = new ChapterEditSummary(chapter);
                chapterSummaries.put(chapter.getId(), chapterSum);
            }
            chapterSum.record(start, modification);
        }
    }

    public final JsonObject toJson() {
        JsonObject json = new JsonObject();

        if(book != null) {
            json.putObject(
                "book",
                typeField -> {
                    typeField.putString("id", book.getId());
                    typeField.putEnum("type", book.getType());
                    String title = book.formatTitle(new TextMode[]{TextMode.PLAIN_TITLE, TextMode.HTML_MD});
                    typeField.putString("title", title);
                }
            );
        }

        json.putLong("count", editCount);

        json.putArray(
            "dayUnits",
            arrayField -> dailyBuckets.values().forEach(bucket -> {
                JsonObject bucketField = new JsonObject();
                bucketField.putString("id", bucket.date.toCompactString());
                bucketField.putString(
                    "label",
                    String.format("%d/%d", bucket.date.getMonthValue(), bucket.date.getDayOfMonth())
                );
                // "value" and "count" both carry the day's count.
                bucketField.putLong("value", bucket.count);
                bucketField.putLong("count", bucket.count);
                arrayField.addValue(bucketField);
            })
        );

        // When no chapter edits were recorded, the "chapters" array is omitted rather than written
        // empty.
        if(!chapterSummaries.isEmpty()) {
            json.putArray(
                "chapters",
                arrayField -> chapterSummaries.values().forEach(
                    summary -> arrayField.addValue(
                        summary.toJson()
                    )
                )
            );
        }

        return json;
    }

}
