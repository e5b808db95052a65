/*
 * Drives first-time installation. load renders the install page with the server id, the locale,
 * two language choices, the EULA and the default data and backup directories. checkDirectory
 * validates the candidate directories and reports their disk usage. install validates the admin
 * user fields, runs Install and then switches the front filter delegate to DispatchFilter so that
 * normal dispatch begins. getLicenseInfo decodes a license key, or returns the failure's stack
 * trace.
 */
package com.zensario.base.controller;

import com.zensario.AppVersion;
import com.zensario.ModuleType;
import com.zensario.base.DispatchFilter;
import com.zensario.base.FrontFilter;
import com.zensario.base.tool.i18n.LocaleResolver;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.domain.Install;
import com.zensario.base.license.License;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.security.Hasher;
import com.zensario.base.web.WebUtils;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;
import com.zensario.util.EmailValidator;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class InstallController extends BaseController {

	private static final Logger logger = Logger.getLogger(InstallController.class.getName());

	public void load() {
		Locale locale = LocaleResolver.currentLocale();
		Page page = new Page(AppVersion.getTitle(), locale);
		page.addWebStyles(Web.WEB);
		page.applyModule(ModuleType.INSTALL);
		page.addWebScripts(Web.WEB, Web.INSTALL);

		// @formatter:off

		JsonObject option = ModuleType.INSTALL.createOption();
		option.putString("serverId", AppRegistry.getAppKey());
		option.putString("locale", locale.getLanguage());
		// The language choices are fixed to ko and en, each shown with its locale display name.
		option.putArray("languages", array -> {
			array.addObject(obj -> {
				obj.putString("name", AppUtils.localeDisplayName("ko"));
				obj.putString("value", "ko");
			});
			array.addObject(obj -> {
				obj.putString("name", AppUtils.localeDisplayName("en"));
				obj.putString("value", "en");
			});
		});
		option.putString("eula", WebUtils.loadEulaHtml());
		option.putString("dataDirectory", AppUtils.getCanonicalPath2(AppUtils.getDataDirectory()));
		option.putString("backupDirectory", AppUtils.getCanonicalPath2(AppUtils.getBackupDirectory()));
		// The options are serialized into the script call that starts the client-side install
		// controller.
		page.addFormattedScript("Applications.init(() => new InstallController(), %s);", option);

		// @formatter:on

		WebUtils.writePage(response, page);
	}

	public JsonObject install(JsonObject json) {
		JsonObject user = json.getObject("user");
		// The checks run in this order: user id, email, then password match. The first failure
		// returns an error keyed by its message, and nothing is installed.
		if (!AppUtils.isValidName(user.getString("userId"))) return errorJson("label.invalid_userid");
		if (!EmailValidator.isValid(user.getString("email"))) return errorJson("label.illegal_email");
		if (!user.getString("password").equals(user.getString("retypePassword"))) return errorJson("message.password_mismatch");
		new Install(json).perform();
		// The delegate is swapped only after perform returns, so if perform throws, the installer
		// stays in place.
		FrontFilter.setDelegate(new DispatchFilter());
		// A null result means success.
		return null;
	}

	/**
	 * The two directories are checked independently, and each error is translated and stored under
	 * its field name. Usage is reported only for a directory that passed every check up to the
	 * file store step.
	 */
	public JsonObject checkDirectory(JsonObject json) {
		JsonObject result = new JsonObject();
		InstallController.DirectoryCheck dataDir = checkDirectory2(json.getString("dataDirectory"));
		if (dataDir.error != null) {
			result.putString("dataDirectory", I18n.translate(dataDir.error));
		}
		InstallController.DirectoryCheck backupDir = checkDirectory2(json.getString("backupDirectory"));
		if (backupDir.error != null) {
			result.putString("backupDirectory", I18n.translate(backupDir.error));
		}
		
		if (dataDir.usage != null) result.putValue("dataDirectoryUsage", dataDir.usage);
		if (backupDir.usage != null) result.putValue("backupDirectoryUsage", backupDir.usage);

		// A warning is given when both directories are on the same file store. If the backup check
		// failed before its file store was set, equals receives null and no warning is given.
		if (dataDir.fileStore != null && dataDir.fileStore.equals(backupDir.fileStore)) {
			result.putBoolean("sameFileStore", true);
			result.putString("sameFileStoreWarning", I18n.translate("label.data_backup_same_filestore_warning"));
		}

		return result;
	}

	/**
	 * error holds a message key. fileStore and usage are set only when the checks reach the file
	 * store step.
	 */
	private static class DirectoryCheck {
		String error;
		FileStore fileStore;
		JsonObject usage;
	}

	private DirectoryCheck checkDirectory2(String directory) {
		InstallController.DirectoryCheck result = new InstallController.DirectoryCheck();
		if (StringUtils.isBlank(directory)) {
			result.error = "message.field_is_required";
			return result;
		}
		// Backslashes become forward slashes so Windows paths compare against the home path the
		// same way; for example, C:\app\data becomes C:/app/data.
		directory = directory.trim().replaceAll("\\\\", "/");

		String appHome = AppUtils.getHomeProperty().replaceAll("\\\\", "/");
		// Inside the app home, a path is rejected when it is the home itself, with or without a
		// trailing slash, or when it contains bin, logs, tomcat or web anywhere as a substring.
		// For example, with home /opt/app, /opt/app/website is rejected because it contains "web".
		// Paths outside the home skip these substring tests.
		if (directory.startsWith(appHome) && (directory.equals(appHome) || directory.equals(appHome + "/") || directory.contains("bin") || directory.contains("logs") || directory.contains("tomcat") || directory.contains("web"))) {
			result.error = "message.dir_can_not_used";
			return result;
		}

		if (AppUtils.isUnixLike() && !directory.startsWith("/")) {
			result.error = "message.dir_start_with_slash";
			return result;
		}

		File dir = new File(directory);
		if (!dir.isAbsolute()) {
			result.error = "label.dir_must_be_absolute";
			return result;
		}
		if (dir.exists() && !dir.isDirectory()) {
			result.error = "message.dir_can_not_used";
			return result;
		}
		// A missing directory is created, parents included, as a side effect of the check itself.
		if (!dir.exists() && !dir.mkdirs()) {
			result.error = "message.dir_can_not_maked";
			return result;
		}

		if (!dir.canWrite()) {
			result.error = "label.dir_can_not_write";
			return result;
		}
		
		try {
			result.fileStore = Files.getFileStore(dir.toPath());
			final File x = dir;
			FileStore fs = result.fileStore;
			final long total = fs.getTotalSpace();
			final long usable = fs.getUsableSpace();
			JsonObject usage = new JsonObject();
			usage.putString("path", x.getCanonicalPath());
			usage.putLong("totalSpace", total);
			usage.putLong("usableSpace", usable);
			// The used percentage is 100 times the used space divided by the total. For example,
			// total 200 and usable 50 give 100*150/200 = 75.0. The multiplication is done in long
			// before the float cast, and a total of zero reports 0 instead of dividing.
			usage.putFloat("usedPercent", total == 0 ? 0 : (float) (100 * (total - usable)) / total);
			result.usage = usage;
		    
		} catch (IOException e) {
			logger.log(Level.WARNING, "Failed to check install directory usage. path=" + dir.getAbsolutePath(), e);
			result.error = "message.dir_can_not_used";
		}
				
		return result;
	}

	public JsonObject getLicenseInfo(JsonObject json) {
		try {
			License license = Hasher.readLicense(json.getString("key"));
			return license.toJson2();
		} catch (Throwable e) {
			return new JsonObject("trace", AppUtils.stackTraceToString(e));
		}
	}

}
