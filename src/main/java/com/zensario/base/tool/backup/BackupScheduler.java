/*
 * Scheduled task that chooses one backup kind per run: on an H2 database a DailyBackupRotation,
 * otherwise a BaseBackup on Sundays and a DailyBackup on other days, logging the start and end of
 * each.
 */
package com.zensario.base.tool.backup;

import com.zensario.base.tool.scheduler.SafeTask;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.DatabaseType;

import java.util.Calendar;
import java.util.logging.Logger;

public
class BackupScheduler extends SafeTask {
	private static final Logger log = Logger.getLogger(BackupScheduler.class.getName());

	@Override
	protected final void execute() {
		log.info("Backup is started");
		// The H2 check comes first, so H2 never gets a Sunday base backup.
		if (ConnectionPool.getDatabaseType() == DatabaseType.H2) {
			log.info("Daily backup is started");
			new DailyBackupRotation().run();
			log.info("Daily backup is ended");
		} else if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			// the base backup is made on Sundays
			log.info("Base backup is started");
			new BaseBackup().run();
			log.info("Base backup is ended");
		} else {
			log.info("Daily backup is started");
			new DailyBackup().run();
			log.info("Daily backup is ended");
		}
		log.info("Backup is ended");
	}
}
