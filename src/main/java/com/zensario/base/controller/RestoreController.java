/*
 * Handles restore from backup. load renders the restore page and lists the backup files when a
 * backup directory is configured. start restores only when the database is reachable and the app
 * is not yet installed. During the restore it routes requests through RestoreFilter, then puts
 * DispatchFilter back.
 */
package com.zensario.base.controller;

import com.zensario.ModuleType;
import com.zensario.base.AppContextInitializer;
import com.zensario.base.DispatchFilter;
import com.zensario.base.FrontFilter;
import com.zensario.base.RestoreFilter;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.backup.BackupRestorer;
import com.zensario.base.tool.backup.BaseBackup;
import com.zensario.base.tool.backup.DailyBackup;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.web.WebUtils;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonObject;
import com.zensario.model.TransactionLogger;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestoreController extends BaseController {

	private static final Logger logger = Logger.getLogger(RestoreController.class.getName());

	public void load() {
		Page page = new Page(I18n.translate("label.restore"), I18n.detectLocale());
		page.addWebStyles(Web.WEB);
		page.applyModule(ModuleType.RESTORE);
		page.addWebScripts(Web.WEB, Web.RESTORE);

		JsonObject option = ModuleType.RESTORE.createOption();
		// Without a configured backup directory, the options carry neither the directory nor the
		// file list.
		if (Preference.BACKUP_DIR.configured()) {
			option.putString("backupDirectory", AppUtils.getCanonicalPath2(Preference.BACKUP_DIR.getString()));
			// @formatter:off
			option.putArray("files", array -> {
				// Files are listed as base backups first, then daily backups, then transaction
				// logs.
				List<File> files = new ArrayList<>();
				files.addAll(BaseBackup.listBackups());
				files.addAll(DailyBackup.listDailyBackups());
				files.addAll(TransactionLogger.listLogFiles());
				for (File file : files) {
					array.addObject(object -> {
						object.putString("name", file.getName());
						object.putLong("size", file.length());
					});
				}
			});
			// @formatter:on
		}

		// @formatter:off
		page.addFormattedScript("Applications.init(() => new RestoreController(), %s);", option);
		// @formatter:on
		WebUtils.writePage(response, page);
	}

	public JsonObject start(JsonObject json) {
		if (!jdbcConnected()) return errorJson(I18n.translate("msg.jdbc_is_unconnected"));
		if (Preference.isInstalled()) return errorJson(I18n.translate("msg.data_exsits"));

		logger.info("Restore is started");

		// RestoreFilter is installed before any restore step. The finally block always reinstalls
		// DispatchFilter, even when a step throws.
		FrontFilter.setDelegate(new RestoreFilter());
		try {
			new AppContextInitializer().restore();
			new BackupRestorer().restore(json.isTrue("includeFiles"));
			File restore = new File(AppUtils.getHomeProperty(), "restore");

			try {
				// After the restore, the "restore" folder under the home is deleted. An
				// IOException is rethrown unchecked, so the finally block still runs and the error
				// propagates.
				AppUtils.textHelper.deleteRecursively(restore);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			new AppContextInitializer().setup(request.getServletContext());
		} finally {
			FrontFilter.setDelegate(new DispatchFilter());
		}

		// Preferences are reloaded only after a restore that completed without an exception.
		Preference.load();

		logger.info("Restore is ended");
		return null;
	}

	private static boolean jdbcConnected() {
		try {
			// Takes one pooled connection and releases it as a probe. Any Throwable counts as not
			// connected.
			ConnectionPool.releaseConnection(ConnectionPool.acquireConnection());
			return true;
		} catch (Throwable thr) {
			logger.log(Level.WARNING, "JDBC is unconnected", thr);
			return false;
		}
	}

}
