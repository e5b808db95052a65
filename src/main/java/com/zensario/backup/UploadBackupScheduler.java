/*
 * Backs up uploaded files by calendar month through UploadBackupController. The first run of an
 * instance catches up on stored upload months whose last backup is not later than that month, and
 * each later run backs up only the current month. Both paths go through backupMonth, which sends a
 * year and month and logs any failure instead of throwing.
 */
package com.zensario.backup;

import com.zensario.backup.controller.UploadBackupController;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.scheduler.SafeTask;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.model.ModelQueries;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Upload backup scheduler
 */
public class UploadBackupScheduler extends SafeTask {

    private static final Logger LOGGER = Logger.getLogger(UploadBackupScheduler.class.getName());

    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Set at the start of the first run, so the catch-up pass happens at most once per scheduler
     * instance.
     */
    private final AtomicBoolean backfilled = new AtomicBoolean(false);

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
            LOGGER.fine("upload_backup_scheduler_started");
            if (backfilled.get()) {
                // After the first run, back up the current calendar month
                Calendar thisMonth = new GregorianCalendar();
                // Calendar.MONTH counts from 0, so adding 1 gives the 1-12 month used in upload
                // backup names; a run in March sends month 3.
                backupMonth(thisMonth.get(Calendar.YEAR), thisMonth.get(Calendar.MONTH) + 1);
            } else {
                // On the first run, back up every stored upload month whose last backup
                // was not taken after that month ended
                backfilled.set(true);
                List<Backup> backupList =
                        ModelQueries.findAll(Backup.class, condition -> {
                            condition.addEqual("R_TYPE", BackupType.UPLOAD);
                        });
                // Only months that already have an UPLOAD record are visited, so the first run
                // backs up the current month only if it already has a record.
                for (Backup backup : backupList) {
                    // Months backed up after they ended are skipped here.
                    if (backup.isBackedUpAfterMonth()) {
                        continue;
                    }
                    // A 2020/05 record last backed up in May 2020 reaches this call and is backed
                    // up again, while one last backed up in July 2020 is skipped above.
                    backupMonth(backup.getYear(), backup.getMonth());
                }
            }
            LOGGER.fine("upload_backup_scheduler_ended");
        } finally {
            running.set(false);
        }
    }

    private static void backupMonth(int year, int month) {
        // Throwable is caught so that one failed month is logged and the catch-up loop carries on
        // with the next month.
        try {
            JsonObject params = JsonConverter.buildObject(obj -> {
                obj.putInt("year", year);
                obj.putInt("month", month);
            });
            JsonValue value = new UploadBackupController().backup(params);
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine(value.render());
            }
        } catch (Throwable ignored) {
            LOGGER.log(Level.SEVERE, ignored.getMessage(), ignored);
        }
    }

}
