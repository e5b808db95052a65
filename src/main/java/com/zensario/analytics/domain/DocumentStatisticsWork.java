/*
 * Builds, as background work, a JSON report on the books listed for one user. Under summaries it
 * counts books per creation year, and under documents it gives one entry per book with its
 * metadata plus the revision and visit summaries from SummaryCache. doWork fills the result field
 * and reports progress as it goes, and decorateJson attaches that result only after the work has
 * completed.
 */
package com.zensario.analytics.domain;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonObject;
import com.zensario.work.Work;

import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DocumentStatisticsWork extends Work {

  private User user;
  private boolean includeHidden;
  private JsonObject result = new JsonObject();

  public DocumentStatisticsWork(User user, boolean includeHidden) {
    this.user = user;
    this.includeHidden = includeHidden;
  }

  @Override
  protected final void doWork() {

    // Progress counts one step for the year summaries plus one step per book: with 3 books the
    // total is 4, so progress reads 25% after the summaries and 100% after the last book.
    AtomicInteger total = new AtomicInteger(1);
    AtomicInteger workCount = new AtomicInteger();

    List<Book> books = BookUtils.listBooksSortedByTitle(user);

    total.addAndGet(books.size());

    // get total book count by year
    TreeMap<String, Integer> sortedCountByYear = new TreeMap<>();

    // Year keys are strings in a TreeMap, so for four-digit years the string order matches
    // chronological order and the summaries array runs from the oldest year.
    books.forEach(book -> {
      String yearLabel = Integer.toString(book.getCreateTimeInCalendar().get(Calendar.YEAR));

      int count = sortedCountByYear.getOrDefault(yearLabel, 0);
      sortedCountByYear.put(yearLabel, ++count);
    });

    // summaries
    result.putArray("summaries", array -> {
      sortedCountByYear.forEach((year, count) -> array.addObject(object -> {
        object.putString("id", year);
        object.putString("label", year);
        object.putInt("value", count);
      }));
    });

    setProgress(100f * workCount.incrementAndGet() / total.get());

    SummaryCache cache = SummaryCache.INSTANCE;

    // documents
    result.putArray("documents", array -> {
      books.forEach(book -> array.addObject(object -> {
        Calendar createTime = book.getCreateTimeInCalendar();

        object.putString("year", Integer.toString(createTime.get(Calendar.YEAR)));
        object.putString("id", book.getId());
        object.putEnum("type", book.getType());
        object.putString("title", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));

        String creator = book.getCreator();
        // Creator and updater are written as the display name followed by the raw id in
        // parentheses, so id u1 becomes 'Name(u1)'.
        object.putString("creator", String.format("%s(%s)", Users.getDisplayName(creator), creator));
        object.putLong("createTime", book.getCreateTimeInMillis());

        String updater = book.getUpdater();
        object.putString("updater", String.format("%s(%s)", Users.getDisplayName(updater), updater));
        object.putLong("updateTime", book.getUpdateTimeInMillis());

        // The revision and visit summary objects are merged into this book's entry, so their keys
        // sit beside the metadata fields.
        object.putAll(cache.getSummary(book, SummaryType.REVISION, includeHidden));
        object.putAll(cache.getSummary(book, SummaryType.VISIT, includeHidden));

        setProgress(100f * workCount.incrementAndGet() / total.get());
      }));
    });
  }

  @Override
  public final JsonObject decorateJson(JsonObject workObject) {

    // A caller polling unfinished work gets the work object without a result, never a partly
    // filled report.
    if (isCompleted()) {
      workObject.putValue("result", result);
    }

    return workObject;
  }
}
