/*
 * Builds visit reports over a date range for the current user, either as streamed JSON or as an
 * Excel file. load must run first: it sets the dates and filters, saves them as user preferences,
 * and gathers the titles of the documents the user may see, which also decide which visit
 * categories count. writeJson and toExcel both read visits through forEachVisit. forEachVisit
 * applies the title check and the bot and user filters, and collects the chapter ids that
 * writeJson later turns into titles.
 */
package com.zensario.analytics.domain;

import com.zensario.AppType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.page.WebPage;
import com.zensario.excel.ExcelMaker;
import com.zensario.json.JsonStreamer;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;
import com.zensario.util.MfDate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public final class VisitReport {

  private boolean admin;
  private MfDate startDate;
  private MfDate endDate;
  private String botFilter;
  private String userFilter;

  /**
   * Per-category summaries filled by writeJson, plus an 'all' entry that receives every accepted
   * visit.
   */
  private final Map<String, VisitSummary> statsByCategory = new HashMap<>();
  /**
   * Maps book ids, and for editors web page ids, to display titles; forEachVisit drops a visit
   * whose category is missing here.
   */
  private final Map<String, String> titles = new HashMap<>();
  /**
   * Accepted visit subjects that do not start with '#', looked up later as chapter ids.
   */
  private final Set<String> chapterIds = new HashSet<>();


  public final void load(String from, String to, String botFilter, String userFilter) {
    // Both dates are required; a blank one fails before any field or preference changes.
    if (StringUtils.isBlank(from) || StringUtils.isBlank(to)) {
      throw new IllegalArgumentException();
    }

    this.startDate = new MfDate(from);
    this.endDate = new MfDate(to);
    this.botFilter = botFilter;
    this.userFilter = userFilter;

    User currentUser = RequestContext.requireUser();
    currentUser.setPreference("visit_start_date", from);
    currentUser.setPreference("visit_end_date", to);
    currentUser.setPreference("visit_bot_filter", botFilter);
    currentUser.setPreference("visit_user_filter", userFilter);

    // Admin scope needs both a registered HOME app and an admin user. It widens the titles to
    // every book and also admits '#home' visits.
    admin = AppRegistry.getAppByType(AppType.HOME) != null && currentUser.isAdmin();

    if (admin) {
      for (Book book : ModelQueries.findAll(Book.class)) {
        titles.put(book.getId(), book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
      }
    }
    else {
      for (Book book : BookUtils.listBooksSortedByTitle(currentUser)) {
        titles.put(book.getId(), book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
      }
    }

    if (currentUser.isEditor()) {
      for (WebPage page : WebPage.getPages()) {
        titles.put(page.getId(), page.getName());
      }
    }
  }

  public final void writeJson(final JsonStreamer streamer) {
    statsByCategory.put("all", new VisitSummary("all", startDate, endDate));

    // All visits are read before anything is streamed, so chapterIds is complete when the names
    // object is written.
    forEachVisit(visit -> {
      statsByCategory.get("all").addVisit(visit);

      VisitSummary summary = statsByCategory.get(visit.getCategory());
      if (summary == null) {
        summary = new VisitSummary(visit.getCategory(), startDate, endDate);
        statsByCategory.put(visit.getCategory(), summary);
      }
      summary.addVisit(visit);
    });

    streamer.writeObject(() -> {
      for (Map.Entry<String, VisitSummary> entry : statsByCategory.entrySet()) {
        streamer.writeField(entry.getKey(), entry.getValue().toJson());
      }

      // names merges document and page titles with chapter titles, all keyed by id.
      streamer.writeField("names", () -> {
        streamer.writeObject(() -> {
          titles.forEach(streamer::writeField);

          if (!chapterIds.isEmpty()) {
            final int MAX_COUNT = 100;
            int size = chapterIds.size();
            List<String> chapterIdList = new ArrayList<>(chapterIds);

            // Chapter ids are queried in batches of at most 100, so 250 ids give the batches 0-99,
            // 100-199 and 200-249.
            for (int i = 0; i < size; i += MAX_COUNT) {
              List<String> partialChapterIds = chapterIdList.subList(i, Math.min(size, i + MAX_COUNT));

              ModelQueries.forEach(Chapter.class, condition -> condition.addInValues("ID", partialChapterIds.toArray(new String[0])),
                  chapter -> streamer.writeField(chapter.getId(), chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD)));
            }
          }
        });
      });
    });
  }

  public final File toExcel() {
    ExcelMaker excelMaker = new ExcelMaker();
    excelMaker.addSheet(sheet -> {

      // Seven widths, one for each header column below.
      sheet.setColumnWidths(30, 30, 10, 20, 50, 120, 25);

      sheet.writeRows(() -> {

        sheet.addRow(row -> {
          row.addHeaderCell(I18n.translate("label.document"));
          row.addHeaderCell(I18n.translate("label.chapter"));
          row.addHeaderCell(I18n.translate("label.user"));
          row.addHeaderCell("UUID");
          row.addHeaderCell("REFERRER");
          row.addHeaderCell("User Agent");
          row.addHeaderCell(I18n.translate("label.time"));
        });

        Map<String, String> cachedSubjectNames = new HashMap<>();

        forEachVisit(visit -> sheet.addRow(row -> {

          String category = visit.getCategory();
          // A category id with a known title is shown by its title; any other id, such as '#home',
          // is written as it is.
          if (titles.containsKey(category)) {
            category = titles.get(category);
          }

          row.addCell(category);

          String subject = visit.getSubject();

          // Resolved subjects are cached so that each chapter is fetched once per export. Subjects
          // starting with '#', and ids with no chapter, are written unchanged.
          if (cachedSubjectNames.containsKey(subject)) {
            subject = cachedSubjectNames.get(subject);
          }
          else if (subject != null && !subject.startsWith("#")) {
            Chapter chapter = ModelQueries.findById(Chapter.class, subject);
            if (chapter != null) {
              subject = chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD);
              cachedSubjectNames.put(chapter.getId(), subject);
            }
            else {
              cachedSubjectNames.put(subject, subject);
            }
          }

          row.addCell(subject);

          String creator = visit.getCreator();
          // A visit without a creator gets an empty cell instead of null.
          if (creator == null) {
            creator = "";
          }

          row.addCell(creator);
          row.addCell(visit.getUuid());
          row.addCell(visit.getReferrer());
          row.addCell(visit.getUserAgent());

          row.addCell(AppUtils.formatDateTime(visit.getCreateTimeInMillis()));
        }));
      });
    });

    return excelMaker.build();
  }

  private void forEachVisit(Consumer<Visit> callback) {
    new VisitJsonExporter().forEachVisit(startDate, endDate, visit -> {

      boolean validVisit;

      String category = visit.getCategory();

      // A visit counts only if its category has a title, or if it is a '#home' visit and the user
      // is admin.
      if (!titles.containsKey(category) && !(admin && "#home".equals(category))) {
        validVisit = false;
      }
      else if ("filter_bot".equals(botFilter)) {
        // With filter_bot, bots are dropped first and the user filter then applies to the rest.
        if (visit.isBot()) {
          validVisit = false;
        }
        else if ("filter_logged_in".equals(userFilter)) {
          validVisit = !visit.isLoggedIn();
        }
        else if ("show_only_logged_in".equals(userFilter)) {
          validVisit = visit.isLoggedIn();
        }
        else if ("filter_writer".equals(userFilter)) {
          validVisit = !visit.isWriter();
        }
        else if ("show_only_writer".equals(userFilter)) {
          validVisit = visit.isWriter();
        }
        else {
          validVisit = true;
        }

      }
      else if ("show_only_bot".equals(botFilter)) {
        // show_only_bot keeps only bots and ignores the user filter.
        validVisit = visit.isBot();
      }
      else if ("filter_logged_in".equals(userFilter)) {
        // With any other bot filter value, only the user filter decides; an unknown user filter
        // keeps every visit.
        validVisit = !visit.isLoggedIn();
      }
      else if ("show_only_logged_in".equals(userFilter)) {
        validVisit = visit.isLoggedIn();
      }
      else if ("filter_writer".equals(userFilter)) {
        validVisit = !visit.isWriter();
      }
      else if ("show_only_writer".equals(userFilter)) {
        validVisit = visit.isWriter();
      }
      else {
        validVisit = true;
      }

      if (validVisit) {
        String subject = visit.getSubject();
        // Subjects starting with '#' are not treated as chapter ids.
        if (subject != null && !subject.startsWith("#")) {
          this.chapterIds.add(subject);
        }

        callback.accept(visit);
      }
    });
  }
}
