/*
 * Once a day, when automatic backup is enabled and the backup API is configured, fetches the table
 * list from that API and writes each table that BackupHelper.isBackupTable accepts through
 * TableBackupWriter. Unlike the interval scheduler, it passes true as writeTable's second argument
 * for every table outside the R_CHAPTER_ELEMENT family.
 */
package com.zensario.backup;

import com.zensario.api.domain.ActionType;
import com.zensario.backup.controller.TableBackupWriter;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.scheduler.SafeTask;
import com.zensario.json.JsonObject;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Daily table backup scheduler
 */
public class DailyTableBackupScheduler extends SafeTask {

    private static final Logger LOGGER = Logger.getLogger(DailyTableBackupScheduler.class.getName());

    private final AtomicBoolean running = new AtomicBoolean();

    @Override
    protected final void execute() {
        if (Preference.ENABLE_AUTO_BACKUP.isFalse()) {
            return;
        }
        // The flag belongs to this instance only, so it blocks an overlapping daily run but not a
        // run of TableBackupScheduler.
        if (running.get() || Preference.BACKUP_API.configured() == false) {
            return;
        }
        // Prevent overlapping runs
        running.set(true);
        try {
            LOGGER.fine("table_backup_scheduler_started");
            JsonObject response =
                    BackupApi.request(ActionType.BACKUP_GET_TABLES, null);
            response.forEachObject("tables", value -> {
                String tableName = value.getRequiredString("name");
                if (BackupHelper.isBackupTable(tableName)) {
                    // An IOException for one table is logged and the loop moves on; other
                    // exceptions leave the loop, and the finally still clears the flag.
                    try {
                        new TableBackupWriter().writeTable(tableName, BackupHelper.isNotChapterElement(tableName));
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
            });
            LOGGER.fine("table_backup_scheduler_ended");
        } finally {
            running.set(false);
        }
    }

}
