/*
 * Builds the model for the BackupManager view from two preferences: the backup API setting and the
 * absolute path of the remote_backup folder under the database directory.
 */
package com.zensario.backup.controller;

import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.json.JsonObject;

public class BackupManagerController extends BaseController {

	public ViewResult load() {

		JsonObject model = new JsonObject();
		model.putString("backupApi", Preference.BACKUP_API.getString());
		model.putString("backupDirectory", Preference.DB_DIR.getDirectory("remote_backup").getAbsolutePath());

		return new ViewResult("BackupManager", model);
	}

}
