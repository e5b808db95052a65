/*
 * Runs one-time upgrade steps when the book module moves to a new release. The previous release
 * label comes from getName() and is parsed into a BookVersion. Each step runs only if that version
 * is older than the step's label. Labels are checked in ascending order, so an install several
 * releases behind runs every later step in turn. Each step catches and logs its own failure so the
 * remaining steps still run.
 */
package com.zensario.book;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.update.FailedResourceBackup;
import com.zensario.base.tool.update.UpdateStep;
import com.zensario.book.page.WebPage;
import com.zensario.bootstrap.BoldStyleNormalizer;
import com.zensario.bootstrap.FilterRuleProcessor;
import com.zensario.bootstrap.BookFileAccessRule;
import com.zensario.bootstrap.FontInstaller;
import com.zensario.bootstrap.IconFontInstaller;
import com.zensario.bootstrap.NgramCacheCleaner;
import com.zensario.bootstrap.Placeholder;
import com.zensario.bootstrap.ThemeStyleInitializer;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;
import com.zensario.BookVersion;
import com.zensario.AppVersion;

import java.util.logging.Logger;

public class BookSoftwareUpdateWork extends UpdateStep {
  private static final Logger logger = Logger.getLogger(BookSoftwareUpdateWork.class.getName());

  @Override
  public final void run() {
    // getName() holds the previously installed release label; it is also echoed in the start and
    // end log lines.
    BookVersion previousVersion = new BookVersion(getName());
    logger.info("start_book_software_update_work_{current: " + AppVersion.getReleaseLabel() + ", previous: " + getName() + "}");

    // Failed resource backups are restored on every run, before and regardless of the version
    // checks.
    new FailedResourceBackup().restore();

    // An invalid previous version skips every step, leaving only the restore and the two log
    // lines.
    if (previousVersion.isValid()) {
      if (previousVersion.isOlderThan("3Rabbitz-2025-0015")) {
        try {
          // Deletes WebPage rows whose R_TYPE is any of the eight listed types.
          ModelQueries.delete(WebPage.class, c -> c.addInValues("R_TYPE", new String[] {"COMPONENT", "CONTENT", "DASHBOARD", "FRAGMENT", "MODEL", "SEARCH", "TEMPLATE", "WEB_PAGE"}));
        } catch (Exception e) {
          logger.warning(AppUtils.stackTraceToString(e));
        }
        // This line is logged whether the step succeeded or threw, so it records that the step was
        // attempted, not that it passed.
        logger.info("run_3Rabbitz-2025-0015_software_update_work(remove_unsupported_web_page)");
      }
      if (previousVersion.isOlderThan("3Rabbitz-2025-0016")) {
        try {
          new FontInstaller().installFonts();
        } catch (Exception e) {
          logger.warning(AppUtils.stackTraceToString(e));
        }
        logger.info("run_3Rabbitz-2025-0016_software_update_work(update_fonts)");
      }
      if (previousVersion.isOlderThan("3Rabbitz-2025-0025")) {
        try {
          new ThemeStyleInitializer();
          ThemeStyleInitializer.register();
        } catch (Exception e) {
          logger.warning(AppUtils.stackTraceToString(e));
        }
        logger.info("run_3Rabbitz-2025-0025_software_update_work(update_light_web_theme)");
      }
      if (previousVersion.isOlderThan("3Rabbitz-2025-0030")) {
        try {
          new Placeholder();
          // Both date-time preferences share one try block, so if the first setString throws, the
          // second is skipped.
          Preference.DATE_HOUR_MINUTE_FORMAT.setString("yyyy-MM-dd a hh:mm");
          Preference.DATE_HOUR_MINUTE_SECOND_FORMAT.setString("yyyy-MM-dd a hh:mm.ss");
        } catch (Exception e) {
          logger.warning(AppUtils.stackTraceToString(e));
        }
        logger.info("run_3Rabbitz-2025-0030_software_update_work(update_preference)");
      }
      if (previousVersion.isOlderThan("3Rabbitz-2025-0045")) {
        try {
          new FilterRuleProcessor().register();
        } catch (Exception e) {
          logger.warning(AppUtils.stackTraceToString(e));
        }
        logger.info("run_3Rabbitz-2025-0045_software_update_work(update_preference)");
      }
      if (previousVersion.isOlderThan("3Rabbitz-2025-0099")) {
        try {
          new BookFileAccessRule();
          BookFileAccessRule.register();
        } catch (Exception e) {
          logger.warning(AppUtils.stackTraceToString(e));
        }
        logger.info("run_3Rabbitz-2025-0099_software_update_work(update_book_file_access_control)");
      }
      // Example: a previous version between the 0099 and 0811 labels fails every earlier test and
      // runs this step plus the two after it.
      if (previousVersion.isOlderThan("3Rabbitz-2025-0811")) {
        try {
          new NgramCacheCleaner();
          NgramCacheCleaner.clean();
        } catch (Exception e) {
          logger.warning(AppUtils.stackTraceToString(e));
        }
        logger.info("run_3Rabbitz-2025-0811_software_update_work(remove_ngram_directory)");
      }
      if (previousVersion.isOlderThan("3Rabbitz-2025-0820")) {
        try {
          new IconFontInstaller().installFonts();
        } catch (Exception e) {
          logger.warning(AppUtils.stackTraceToString(e));
        }
        logger.info("run_3Rabbitz-2025-0820_software_update_work(add_icon_font)");
      }
      if (previousVersion.isOlderThan("3Rabbitz-2025-0879")) {
        try {
          new BoldStyleNormalizer().register();
        } catch (Exception e) {
          logger.warning(AppUtils.stackTraceToString(e));
        }
        logger.info("run_3Rabbitz-2025-0879_software_update_work(update_theme_font_weight)");
      }
    }

    logger.info("end_book_software_update_work_{current: " + AppVersion.getReleaseLabel() + ", previous: " + getName() + "}");
  }
}
