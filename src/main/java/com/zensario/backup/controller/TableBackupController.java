/*
 * Lists the tables that the backup API reports and starts a backup of one table. getTables joins
 * the remote table list with the last backup times recorded locally and with the sizes on disk,
 * and keeps only tables that BackupHelper accepts. backup hands the work to TableBackupWriter.
 */
package com.zensario.backup.controller;

import com.zensario.ErrorType;
import com.zensario.api.domain.ActionType;
import com.zensario.backup.Backup;
import com.zensario.backup.BackupApi;
import com.zensario.backup.BackupHelper;
import com.zensario.backup.BackupType;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;

import java.io.IOException;
import java.util.Map;

public class TableBackupController extends BaseController {

	public JsonArray getTables() {

		// Fails with a 400 error before any remote call when no backup API is configured.
		if (!Preference.BACKUP_API.configured()) {
			throw ErrorType.ERROR_400.newExceptionWithMessage(I18n.translate("label.require_backup_api"));
		}

		Map<String, Long> lastBackups = Backup.getLastBackupTimes(BackupType.TABLE);

		return JsonConverter.buildArray(array -> {
			var api = new BackupApi();
			var json = api.request(ActionType.BACKUP_GET_TABLES, null);
			json.forEachObject("tables", t -> {
				String tableName = t.getString("name");
				if (BackupHelper.isBackupTable(tableName)) {
					if (lastBackups.containsKey(tableName)) {
						t.putLong("lastBackupTime", lastBackups.get(tableName));
					}
					t.putLong("size", BackupHelper.getDirectorySize(BackupType.TABLE, tableName));
					array.addValue(t);
				}
			});
		});

	}

	public JsonObject backup(String tableName) throws IOException {
		var writer = new TableBackupWriter();
		// Tables that are not chapter elements get a full backup that replaces earlier files.
		// Chapter element tables are backed up incrementally.
		var fast = BackupHelper.isNotChapterElement(tableName);
		return writer.writeTable(tableName, fast);
	}

}
