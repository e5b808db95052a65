/*
 * Fetches one table's rows from the backup API and stores them as a JSON file named with the
 * server time, under remote_backup/table/<tableName>. It then records that time through
 * BackupHelper.saveBackup. The from/to window makes later calls incremental unless a full
 * replacement is requested.
 */
package com.zensario.backup.controller;

import com.zensario.api.domain.ActionType;
import com.zensario.backup.Backup;
import com.zensario.backup.BackupApi;
import com.zensario.backup.BackupHelper;
import com.zensario.backup.BackupType;
import com.zensario.base.domain.Preference;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.util.FileOps;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class TableBackupWriter {

	public final JsonObject writeTable(String tableName, boolean replaceFile) throws IOException {

		Backup backup = Backup.find(tableName, BackupType.TABLE);
		long backupTime = BackupApi.getServerTime();

		var api = new BackupApi();

		var json = api.request(ActionType.BACKUP_TABLE, JsonConverter.buildObject(o -> {
			o.putString("tableName", tableName);
			// With no previous record, or in replace mode, no lower bound is sent, so the request
			// covers every row up to backupTime.
			if (backup != null && !replaceFile) {
				o.putLong("from", backup.getLastBackupTime());
			}
			o.putLong("to", backupTime);
		}));

		var table = json.getObject("table");
		// When the API returns no values, no file is written, but the backup record is still saved
		// with the new time.
		if (table.hasKey("values") && !table.getArray("values").isEmpty()) {
			File directory = Preference.DB_DIR.getDirectory("remote_backup/table/" + tableName);
			File file = new File(directory, String.format("%s_%d.json", tableName, backupTime));
			Files.write(file.toPath(), table.render().getBytes(StandardCharsets.UTF_8));
			if (replaceFile) {
				// a full backup replaces all older backup files of the table
				File[] files = directory.listFiles();
				if (files != null) {
					for (File f : files) {
						String name = f.getName();
						if (name.endsWith(".json") && !name.equals(file.getName())) {
							FileOps.deleteFile(f);
						}
					}
				}
			}
		}
		return BackupHelper.saveBackup(backup, BackupType.TABLE, tableName, backupTime);

	}

}
