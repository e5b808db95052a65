/*
 * Keeps visit counts in memory, read from JSON visit files, and answers counts by year, by date
 * range and per query string. A single lazily created instance scans the visit directory under the
 * database directory when it is built, expecting year folders, then month folders, then day files.
 * initialize can fold one more file into an instance that already exists. readFile fills two maps
 * keyed by the yyyyMMdd date taken from each file name, and the query methods read only those
 * maps.
 */
package com.zensario.analytics.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.Preference;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.util.FileOps;
import com.zensario.util.MfDate;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is a cache of {@link Visit} data, used for presenting visit results.
 */
public class VisitCache {

  private static final Logger LOG = Logger.getLogger(VisitCache.class.getName());

  private static VisitCache instance;

  public static VisitCache getInstance() {
    // The first call builds the instance, and with it the full directory scan.
    if (instance == null) {
      instance = new VisitCache();
    }

    return instance;
  }

  public static void initialize(File visitDir) {
    // Does nothing until getInstance has created the instance; the argument must be a single visit
    // file, not a directory.
    if (instance != null) {
      if (visitDir == null || !visitDir.exists() || !visitDir.isFile()) {
        LOG.log(Level.WARNING, "File does not exist or is not a file");
      }
      else {
        instance.readFile(visitDir);
      }
    }
  }


  /**
   * Keyed by yyyyMMdd; each value maps a category name to the number of visit records for it in
   * that day's file.
   */
  private final Map<String, JsonObject> monthlyTotals = new HashMap<>();

  // map<yyyyMMdd, map<category, map<subject, total_count>>>
  private final Map<String, JsonObject> countsByDate = new HashMap<>();


  /**
   * Private constructor for singleton
   */
  private VisitCache() {
    this(Preference.DB_DIR.getDirectory("visit"));
  }

  private VisitCache(File visitDir) {
    // A missing or non-directory root leaves both maps empty.
    if (visitDir.isDirectory()) {

      FileOps.forEachFile(visitDir.listFiles(),
          yearDir -> FileOps.forEachFile(yearDir.listFiles(),
              monthDir -> FileOps.forEachFile(monthDir.listFiles(), this::readFile)));

    }
  }


  private void readFile(File visitFile) {
    final String fileName;

    if (!(fileName = visitFile.getName()).endsWith(".json") || fileName.length() != 13) {
      // 'yyyyMMdd.json' -> 4 + 2 + 2 + 5 (extension '.json') = 13
      return;
    }

    JsonObject object = new JsonParser(visitFile).parseObject();

    Map<Integer, String> categoryMap = new HashMap<>();
    // The order of the categories array gives each category its index, so ['a','b'] maps 0 to a
    // and 1 to b; value entries refer to these indexes.
    object.forEachString("categories", category -> categoryMap.put(categoryMap.size(), category));

    // A file with no categories adds nothing, not even an empty entry for its date.
    if (categoryMap.isEmpty()) {
      return;
    }

    String date = fileName.replaceAll(".json$", "");

    final JsonObject summary = new JsonObject();
    monthlyTotals.put(date, summary);

    // Entries whose category index has no name are skipped. Every counted entry raises the day's
    // category total. Only entries that have a query feed countsByDate, where the _____COUNT** key
    // totals those entries and each query text keeps its own count.
    object.forEachObject("values", value -> {
      String category;

      if ((category = categoryMap.get(value.getInt("category"))) == null) {
        return;
      }

      summary.increment(category);

      String query;

      if ((query = value.getString("query")) != null) {
        JsonObject categories;
        if ((categories = countsByDate.get(date)) == null) {
          categories = new JsonObject();
          countsByDate.put(date, categories);
        }

        JsonObject queryCounts;
        if ((queryCounts = categories.getObject(category)) == null) {
          queryCounts = new JsonObject();
          categories.putValue(category, queryCounts);
        }

        queryCounts.increment("_____COUNT**");
        queryCounts.increment(query);
      }
    });
  }

  /**
   * Returns the map of yearly visit count for given category.
   */
  public final Map<String, Long> countsByYear(String category) {
    Map<String, Long> ret = new HashMap<>();
    AtomicLong total = new AtomicLong();

    monthlyTotals.forEach((date, monthVisits) -> {
      if (monthVisits.hasKey(category)) {
        // Example: days 20230105 with 3 and 20231110 with 2 for the category give '2023' = 5 and
        // total = 5; a category seen on no day yields only total = 0.
        String year = date.substring(0, 4);
        long previous = 0;
        if (ret.containsKey(year)) {
          previous = ret.get(year);
        }

        long count = monthVisits.getLong(category);
        total.addAndGet(count);
        ret.put(year, previous + count);
      }
    });

    // add total value of all years
    ret.put("total", total.get());

    return ret;
  }

  public final int countBetween(String category, MfDate startDate, MfDate endDate) {
    if (startDate.isAfter(endDate)) {
      throw ErrorType.INVALID_PARAMETER.newException();
    }

    int ret = 0;

    // Both ends are inclusive, so equal dates cover one day. Only visits that carried a query are
    // counted, because countsByDate holds only those.
    for (MfDate cur = startDate; !cur.isAfter(endDate); cur = cur.plusDays(1)) {
      String date = cur.toCompactString();

      JsonObject categories;
      if (countsByDate.containsKey(date) && (categories = countsByDate.get(date).getObject(category)) != null) {
        ret += categories.getInt("_____COUNT**");
      }
    }

    return ret;
  }

  public final Map<String, Integer> categoryCountsBetween(String category, MfDate startDate, MfDate endDate) {
    if (startDate.isAfter(endDate)) {
      throw ErrorType.INVALID_PARAMETER.newException();
    }

    Map<String, Integer> ret = new HashMap<>();

    for (MfDate cur = startDate; !cur.isAfter(endDate); cur = cur.plusDays(1)) {
      String date = cur.toCompactString();

      JsonObject categories;
      if (countsByDate.containsKey(date) && (categories = countsByDate.get(date).getObject(category)) != null) {
        // Sums each query's count across the days and skips the _____COUNT** total; 'x' seen 2
        // times on one day and once on the next yields x = 3.
        categories.getKeys().forEach(subject -> {
          if (!"_____COUNT**".equals(subject)) {
            ret.put(subject, ret.getOrDefault(subject, 0) + categories.getInt(subject));
          }
        });
      }
    }

    return ret;
  }
}
