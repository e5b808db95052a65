/*
 * Mirrors uploaded files held by the backup API into local year/month folders under
 * remote_backup/upload. getDirectories builds a year/month tree from the first month the API
 * reports up to the current month, with the recorded backup times and sizes added. backup
 * downloads one month's files that are not yet present locally and records the run. updateSize
 * recalculates the recorded sizes from the local folders.
 */
package com.zensario.backup.controller;

import com.zensario.ErrorType;
import com.zensario.api.domain.ActionType;
import com.zensario.backup.Backup;
import com.zensario.backup.BackupApi;
import com.zensario.backup.BackupHelper;
import com.zensario.backup.BackupType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.util.FileOps;
import com.zensario.util.MfDate;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class UploadBackupController extends BaseController {

	@AccessControl2(roles = Role.ADMIN)
	public JsonArray getDirectories() {

		if (!Preference.BACKUP_API.configured()) {
			throw ErrorType.ERROR_400.newExceptionWithMessage(I18n.translate("label.require_backup_api"));
		}

		var api = new BackupApi();

		var json = api.request(ActionType.BACKUP_GET_UPLOAD_FIRST_DIRECTORY, null);
		var firstDir = json.getObject("directory");
		// A response without a year means there are no uploads, so an empty tree is returned.
		if (!firstDir.hasKey("year")) {
			return new JsonArray();
		}
		Map<String, Backup> backups = Backup.mapByName(BackupType.UPLOAD);

		int firstYear = firstDir.getInt("year");
		int firstMonth = firstDir.getInt("month");

		MfDate today = MfDate.today();
		int lastYear = today.getYear();
		int lastMonth = today.getMonthValue();

		JsonArray array = new JsonArray();
		for (int currentYear = firstYear; currentYear <= lastYear; currentYear++) {
			final int year = currentYear;
			// Only the first and current years are clipped. With a first month of 11 in year Y and
			// a current month of 2 in year Y+2, Y lists 11 to 12, Y+1 lists 1 to 12 and Y+2 lists
			// 1 to 2.
			int from = (firstYear == year) ? firstMonth : 1;
			int to = (lastYear == year) ? lastMonth : 12;
			array.addObject(o -> {
				o.putString("name", Integer.toString(year));
				o.putArray("children", c -> {

					for (int month = from; month <= to; month++) {

						JsonObject child = new JsonObject();
						String name = BackupHelper.formatYearMonth(year, month);

						child.putInt("year", year);
						child.putInt("month", month);
						child.putString("name", name);

						if (backups.containsKey(name)) {
							Backup b = backups.get(name);
							child.putLong("lastBackupTime", b.getLastBackupTime());
							child.putLong("size", b.getSize());
						}
						c.addValue(child);

					}

				});
			});
		}
		return array;

	}

	public JsonObject backup(JsonObject request) {
		int year = request.getInt("year");
		int month = request.getInt("month");

		String name = BackupHelper.formatYearMonth(year, month);
		Backup p = Backup.find(name, BackupType.UPLOAD);
		long backupTime = BackupApi.getServerTime();
		var api = new BackupApi();

		JsonArray files = api.request(ActionType.BACKUP_GET_UPLOAD_FILES, JsonConverter.buildObject(o -> {
			o.putInt("year", year);
			o.putInt("month", month);
			// A previous record adds a lower bound, so the listing covers only files between the
			// last backup time and backupTime.
			if (p != null) {
				o.putLong("from", p.getLastBackupTime());
			}
			o.putLong("to", backupTime);
		})).getArray("files");

		AtomicInteger count = new AtomicInteger();
		AtomicLong size = new AtomicLong();
		if (files != null) {
			files.forEachObject(file -> {
				String filePath = file.getRequiredString("path");
				String fileName = file.getRequiredString("name");
				File remoteDirectory;

				// A path containing a slash is resolved relative to the upload root. A bare name
				// goes under the year/month folder, so year 123, month 3 and path a give 123/03/a.
				if (filePath.contains("/")) {
					remoteDirectory = new File(getBackupDirectory(), filePath);
				} else {
					remoteDirectory = new File(getBackupDirectory(), String.format("%d/%02d/%s", year, month, filePath));
				}

				File uploadFile = new File(remoteDirectory, fileName);

				File baseDirectory = getBackupDirectory();
				// Entries whose directory or file resolves outside the upload root are skipped and
				// not counted.
				if (!isInside(baseDirectory, remoteDirectory) || !isInside(baseDirectory, uploadFile)) {
					return;
				}

				// Files already on disk are not downloaded again and add nothing to count or size.
				if (!uploadFile.exists()) {
					FileOps.createDirectory(remoteDirectory);
					new BackupApi();
					// download the file from the backup api into the local directory
					ActionType type = ActionType.BACKUP_DOWNLOAD_UPLOAD_FILE;
					// The file entry itself, tagged with the download action, is sent as the JSON
					// request body.
					file.putEnum("action", type);
					HttpRequest httpRequest = new HttpRequest(Preference.BACKUP_API.getString(), type.isGet() ? HttpMethod.GET : HttpMethod.POST);
					httpRequest.addHeader("3rabbitz-Fetch", "true");
					httpRequest.addHeader("Content-Type", "application/json; charset=UTF-8");
					httpRequest.setJsonBody(file);
					httpRequest.download(uploadFile);
					// Atomic holders let the lambda update these totals, and size sums only newly
					// downloaded files.
					size.addAndGet(uploadFile.length());
					count.incrementAndGet();
				}
			});
		}

		JsonObject result = BackupHelper.saveBackup(p, BackupType.UPLOAD, name, backupTime, size.get());
		result.putInt("count", count.get());

		return result;
	}

	private static File getBackupDirectory() {
		return Preference.DB_DIR.getDirectory("remote_backup/upload");
	}

	private static boolean isInside(File base, File file) {
		// Both paths are normalized before the element-wise prefix check, so a path whose ".."
		// segments lead above base fails it.
		Path basePath = base.toPath().toAbsolutePath().normalize();
		return file.toPath().toAbsolutePath().normalize().startsWith(basePath);
	}

	@AccessControl2(roles = Role.ADMIN)
	public void updateSize() {
		File[] yearDirs = getBackupDirectory().listFiles();
		FileOps.forEachFile(yearDirs, yearDir -> {
			if (yearDir.isDirectory()) {
				File[] monthDirs = yearDir.listFiles();
				FileOps.forEachFile(monthDirs, monthDir -> {
					if (monthDir.isDirectory()) {
						// Only months with an existing record, and for which refreshSize returns
						// true, are saved.
						String directoryName = String.format("%s/%s", yearDir.getName(), monthDir.getName());
						Backup backup = Backup.find(directoryName, BackupType.UPLOAD);
						if (backup != null && backup.refreshSize()) {
							backup.save();
						}
					}
				});
			}
		});

	}

}
