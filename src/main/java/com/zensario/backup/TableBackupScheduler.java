/*
 * On each interval, when automatic backup is enabled and the backup API is configured, asks that
 * API for its table list and writes every table that BackupHelper.isBackupTable accepts, which
 * skips the excluded tables and the chapter element tables not ending in _L or _R.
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
 * Table backup scheduler
 */
public class TableBackupScheduler extends SafeTask {

    private static final Logger LOGGER = Logger.getLogger(TableBackupScheduler.class.getName());

    private final AtomicBoolean running = new AtomicBoolean();

    @Override
    protected final void execute() {
        if (Preference.ENABLE_AUTO_BACKUP.isFalse()) {
            return;
        }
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
                String tableName = value.getString("name");
                if (BackupHelper.isBackupTable(tableName)) {
                    try {
                        // The second argument is always false here, whereas the daily scheduler
                        // passes true for tables outside R_CHAPTER_ELEMENT.
                        new TableBackupWriter().writeTable(tableName, false);
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
            });
            LOGGER.fine("table_backup_scheduler_ended");
        } finally {
            // Cleared in finally so that a failed request or a non-IO exception does not leave the
            // flag set and block every later run.
            running.set(false);
        }
    }

}
