package com.zensario.app.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.backup.BaseBackup;
import com.zensario.base.tool.backup.DailyBackup;
import com.zensario.base.tool.backup.DailyBackupRotation;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.DatabaseType;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.util.logging.Logger;

/**
 * Backup management controller for database and application backups.
 *
 * <p>This controller provides endpoints for managing system backups, including
 * base backups and daily backups.</p>
 */
public class BackupController extends BaseController {

  private static final Logger logger = Logger.getLogger(BackupController.class.getName());

  /**
   * Load backup view with available backups list.
   *
   * <p>For H2 database, retrieves daily backups newest first.
   * For other databases, lists both base backups and daily backups.</p>
   *
   * @return ViewResult containing backup list
   */
  @AccessControl2(roles = Role.ADMIN)
  public ViewResult load() {
    JsonObject json = new JsonObject();
    json.putArray("backups", dataBuilder -> {
      // On H2 only the rotation files exist. They are labelled "base" because baseBackup()
      // produces them on H2.
      if (ConnectionPool.getDatabaseType() == DatabaseType.H2) {
        DailyBackupRotation.listDailyBackupsNewestFirst()
          .forEach(file -> dataBuilder.addObject(record -> {
            record.putString("type", "base");
            record.putString("name", file.getName());
            // The canonical path is shown so the administrator can locate the file on the server
            // regardless of how the backup directory was configured.
            record.putString("path", AppUtils.getCanonicalPath2(file.getPath()));
            // File.lastModified() and File.length() return 0 for a file deleted after listing, so
            // such rows show zero time and size rather than failing.
            record.putLong("createTime", file.lastModified());
            record.putLong("size", file.length());
          }));
      } else {
        BaseBackup.listBackups()
          .forEach(file -> dataBuilder.addObject(record -> {
            record.putString("type", "base");
            record.putString("name", file.getName());
            record.putString("path", AppUtils.getCanonicalPath2(file.getPath()));
            record.putLong("createTime", file.lastModified());
            record.putLong("size", file.length());
          }));
        // Daily backups are appended after base backups, so their order in the array follows the
        // two listings and is not a merged sort.
        DailyBackup.listDailyBackups()
          .forEach(file -> dataBuilder.addObject(record -> {
            record.putString("type", "daily");
            record.putString("name", file.getName());
            record.putString("path", AppUtils.getCanonicalPath2(file.getPath()));
            record.putLong("createTime", file.lastModified());
            record.putLong("size", file.length());
          }));
      }
    });
    return new ViewResult("Backups", json);
  }

  /**
   * Execute base backup.
   *
   * <p>For H2: creates daily backup with rotation.
   * For other databases: executes standard base backup.</p>
   */
  @AccessControl2(roles = Role.ADMIN)
  public void baseBackup() {
    // On H2 the base backup action runs the rotating daily backup. That is why dailyBackup()
    // rejects H2 instead of running a second, separate backup.
    if (ConnectionPool.getDatabaseType() == DatabaseType.H2) {
      new DailyBackupRotation().run();
    } else {
      new BaseBackup().run();
    }
    // The backup runs synchronously, so this line is logged only if run() completed without
    // throwing.
    logger.info("base_backup_executed_by_" + currentUser());
  }

  /**
   * Execute daily backup.
   *
   * <p>Not supported for H2 database - throws an ILLEGAL_STATE error.
   * For other databases: executes daily backup.</p>
   */
  @AccessControl2(roles = Role.ADMIN)
  public void dailyBackup() {
    if (ConnectionPool.getDatabaseType() == DatabaseType.H2) {
      // H2 has no separate daily backup. It is produced by baseBackup(), so this call is refused
      // instead of running.
      throw ErrorType.ILLEGAL_STATE.newException();
    }
    new DailyBackup().run();
    logger.info("daily_backup_executed_by_" + currentUser());
  }
}
