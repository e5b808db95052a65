/*
 * Lets administrators list, download and delete log files from the log directory, alongside the
 * current log level. Downloads and deletions are refused with ERROR_401 while the log-file-access
 * preference is set, and a key naming no existing file does nothing.
 */
package com.zensario.app.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.log.LogFileLister;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;
import com.zensario.util.MfDate;

import java.io.File;
import java.util.logging.Logger;

public class LogController extends BaseController {

	private static final Logger logger = Logger.getLogger(LogController.class.getName());

	@AccessControl2(roles = Role.ADMIN)
	public ViewResult load() {
		JsonObject json = new JsonObject();
		json.putString("level", Preference.LOG_LEVEL.getString());
		json.putBoolean("disableLogFileAccess", Preference.DISABLE_LOG_FILE_ACCESS.getBoolean());
		final String today = MfDate.today().toString();
		json.putArray("logs", o -> {
			for (final File file : LogFileLister.listLogFiles(true)) {
				o.addObject(o2 -> {
					String name = file.getName();
					o2.putString("name", name);
					o2.putString("path", file.getPath());
					o2.putLong("size", file.length());
					o2.putLong("updateTime", file.lastModified());
					// Files whose name contains today's date string, and catalina.out, are marked
					// not removable; every other listed file is.
					o2.putBoolean("removable", !name.contains(today) && !name.equals("catalina.out"));
				});
			}
		});
		return new ViewResult("Log", json);
	}

	@AccessControl2(roles = Role.ADMIN)
	public void download(User user, String key) {
		if (Preference.DISABLE_LOG_FILE_ACCESS.isTrue()) {
			throw ErrorType.ERROR_401.newException();
		}
		// The log-directory preference resolves the key to a file; only an existing file is sent
		// and the download logged.
		File file = Preference.LOG_DIRECTORY.getFile(key);
		if (file.exists()) {
			sendAttachment(file);
			logger.info("log_file(" + key + ")_downloaded_by_" + user);
		}
	}

	@AccessControl2(roles = Role.ADMIN)
	public void remove(User user, String key) {
		// The access check runs first, so the preference blocks deletion even for a file that
		// doesn't exist.
		if (Preference.DISABLE_LOG_FILE_ACCESS.isTrue()) {
			throw ErrorType.ERROR_401.newException();
		}
		File f = Preference.LOG_DIRECTORY.getFile(key);
		if (f.exists()) {
			AppUtils.textHelper.deleteIfExists(f);
			logger.info("log_file(" + key + ")_removed_by_" + user);
		}
	}

}
