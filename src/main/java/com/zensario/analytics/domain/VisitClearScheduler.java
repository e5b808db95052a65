/*
 * Runs as a scheduled task that prunes stored data: old visits, old AI logs, and surplus visual
 * page revisions. execute calls the three cleanups in a fixed order, each through runSafely, so
 * one that throws is logged as SEVERE and the others still run. The visit and AI log cleanups work
 * only when their retention preference is configured. The visit cleanup also exports visits
 * through VisitJsonExporter. The revision cleanup needs no settings.
 */
package com.zensario.analytics.domain;

import com.zensario.ai.domain.AILog;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.scheduler.SafeTask;
import com.zensario.model.ModelQueries;
import com.zensario.model.executor.BatchBuilder;
import com.zensario.util.MfDate;
import com.zensario.visual.domain.VisualPage;

import java.sql.Timestamp;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VisitClearScheduler extends SafeTask {

  private static final Logger logger = Logger.getLogger(VisitClearScheduler.class.getName());

  @Override
  protected final void execute() {
    runSafely("Visit clear", this::clearVisits);
    runSafely("AI Log clear", this::clearAiLogs);
    runSafely("Visual page revision clear", this::clearVisualPageRevisions);
  }

  /**
   * Catches Exception only, so an Error thrown by a task still stops the rest.
   */
  private static void runSafely(String taskName, Runnable task) {
    try {
      task.run();
    } catch (Exception e) {
      logger.log(Level.SEVERE, taskName + " failed", e);
    }
  }

  private void clearVisits() {
    if (!Preference.VISIT_RETENTION_PERIOD.configured()) return;

    int retentionPeriod = Preference.VISIT_RETENTION_PERIOD.getInt();
    logger.info("Visit clear is started(Retention Period=" + retentionPeriod + ")");

    // A retention of zero or less is logged but deletes nothing.
    if (retentionPeriod > 0) {
      // Converts days to milliseconds, e.g. 30 days is 2,592,000,000 ms. The 24L forces long
      // arithmetic, since in int anything past 24 days would overflow.
      ModelQueries.deleteOlderThan(Visit.class, "R_CREATE_TIME", retentionPeriod * 24L * 60 * 60 * 1000);

      // The export runs only when the retention period is positive, with an end date five days
      // before today.
      MfDate toDate = MfDate.today().plusDays(-5);
      new VisitJsonExporter().exportVisits(toDate, null, true);
    }

    logger.info("Visit clear is ended");
  }

  private void clearAiLogs() {
    if (!Preference.AI_LOG_RETENTION_PERIOD.configured()) return;

    int retentionPeriod = Preference.AI_LOG_RETENTION_PERIOD.getInt();
    logger.info("AI Log clear is started(Retention Period=" + retentionPeriod + ")");

    if (retentionPeriod > 0) {
      ModelQueries.deleteOlderThan(AILog.class, "R_CREATE_TIME", retentionPeriod * 24L * 60 * 60 * 1000);
    }

    logger.info("AI Log clear is ended");
  }

  private void clearVisualPageRevisions() {
    logger.info("Visual page revision clear is started");

    // Five days in milliseconds (432,000,000), counted back from now.
    long old = System.currentTimeMillis() - (5 * 24 * 60 * 60 * 1000L);
    List<VisualPage> pages = ModelQueries.findAll(VisualPage.class);
    for (VisualPage page : pages) {
      List<VisualPage> revisions = page.getRevisions();
      int threshold = page.isGroup() ? 1 : 10; // group pages keep one revision, other pages ten
      if (revisions.size() > threshold) {
        long oldest = page.isGroup() ? Long.MAX_VALUE : old;
        // Revisions older than the cutoff are deleted. The cutoff is the earlier of five days ago
        // and the create time of the entry at index threshold-1. Example: a plain page whose 10th
        // entry is 8 days old gets an 8-day cutoff; if that entry is 3 days old, the 5-day cutoff
        // wins. For a group page, oldest is Long.MAX_VALUE, so the first entry's time decides.
        long min = Math.min(oldest, revisions.get(threshold - 1).getCreateTimeInMillis());
        // Each page gets its own batch, executed immediately, so an error on one page stops the
        // remaining pages through runSafely.
        BatchBuilder batch = new BatchBuilder();
        batch.add(b -> {
          b.append("DELETE FROM R_VISUAL_PAGE_R");
          b.append("WHERE R_VISUAL_PAGE_ID = ?");
          b.addParam(page.getId());
          b.append("AND R_CREATE_TIME < ?");
          b.addParam(new Timestamp(min));
        });
        batch.execute();
      }
    }

    logger.info("Visual page revision clear is ended");
  }
}
