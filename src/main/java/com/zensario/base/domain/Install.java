/*
 * Runs first-time setup from a JSON parameter with "base", "key" and "user" sections. It works in
 * order: it stores the data and backup directory preferences, initializes the database pool, loads
 * the applications, and saves the license built from the key. It then re-applies the data
 * directory and sets the domain URL, creates the administrator with a password, and installs
 * fonts. Starting the licensed application and installing fonts happen only under a Tomcat
 * deployment.
 */
package com.zensario.base.domain;

import com.zensario.base.ApplicationModule;
import com.zensario.base.BaseApplicationLoader;
import com.zensario.base.RequestContext;
import com.zensario.base.license.License;
import com.zensario.base.tool.security.Hasher;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

public class Install
{
	private final JsonObject parameter;

	public Install(JsonObject parameter) {
		this.parameter = parameter;
	}

	public final void perform()
	{
		////////////////////////////////////////////////////////////////
		// Directories
		////////////////////////////////////////////////////////////////
		JsonObject base = parameter.getObject("base");

		String dataDirectory = base.getString("dataDirectory");
		// If the given path equals the canonical form of the current directory, the current value
		// is stored as is; otherwise the canonicalized given path is stored. The backup directory
		// follows the same rule.
		if (AppUtils.getCanonicalPath2(AppUtils.getDataDirectory()).equals(dataDirectory)) {
			Preference.DB_DIR.setString(AppUtils.getDataDirectory());
		} else {
			Preference.DB_DIR.setString(AppUtils.getCanonicalPath2(dataDirectory));
		}
		String backupDirectory = base.getString("backupDirectory");
		if (AppUtils.getCanonicalPath2(AppUtils.getBackupDirectory()).equals(backupDirectory)) {
			Preference.BACKUP_DIR.setString(AppUtils.getBackupDirectory());
		} else {
			Preference.BACKUP_DIR.setString(AppUtils.getCanonicalPath2(backupDirectory));
		}
		Preference.resetDirectories();


		////////////////////////////////////////////////////////////////
		// Database
		////////////////////////////////////////////////////////////////
		try {
			// Directory preferences are set first so the data source can use them; any failure is
			// wrapped in a RuntimeException and stops the install.
			ConnectionPool.ensureDataSourceInitialized();
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		}


		////////////////////////////////////////////////////////////////
		// Application loading
		////////////////////////////////////////////////////////////////
		BaseApplicationLoader loader = new BaseApplicationLoader();
		loader.load();


		////////////////////////////////////////////////////////////////
		// License
		////////////////////////////////////////////////////////////////
		String key = this.parameter.getRequiredString("key");
		License license = Hasher.createLicense(key);
		license.save(key);

		if (AppUtils.isTomcatDeployment()) {
			ApplicationModule app = license.getApplication();
			app.start();
		}


		////////////////////////////////////////////////////////////////
		// Data directory and domain URL
		////////////////////////////////////////////////////////////////
		base = parameter.getObject("base");
		dataDirectory = base.getString("dataDirectory");
		// Directories are reset before the comparison, and DB_DIR is rewritten and reset again
		// only when the requested path differs from the current canonical directory.
		Preference.resetDirectories();
		if (!AppUtils.getCanonicalPath2(AppUtils.getDataDirectory()).equals(dataDirectory)) {
			dataDirectory = AppUtils.getCanonicalPath2(dataDirectory);
			Preference.DB_DIR.setString(dataDirectory);

			Preference.resetDirectories();
		}
		Preference.setDomainUrl(base.getString("domainUrl"));


		////////////////////////////////////////////////////////////////
		// Administrator
		////////////////////////////////////////////////////////////////
		JsonObject userJson = parameter.getObject("user");

		User user = new User();
		user.generateSalt();
		user.setUserid(userJson.getString("userId"));
	    user.setName(userJson.getString("name"));
	    user.setEmail(userJson.getString("email"));
	    user.setType(UserType.ACTIVE);
	    user.setLocale(RequestContext.getLocale());
	    // ADMIN is the only role at first; the book app adds EDITOR, WRITER and TRANSLATOR.
	    user.setRoles(new Role[] { Role.ADMIN });

		if (AppUtils.hasBookApp())
			user.addRoles(Role.EDITOR, Role.WRITER, Role.TRANSLATOR);

	    // The user is saved before the password is created and attached as a related record.
	    user.save();

	    String value = userJson.getString("password");
	    Password password = new Password();
	    password.updatePassword(user, value);
	    user.addRelated(password);

		if (AppUtils.isTomcatDeployment())
			(new FontInstaller()).installFonts();
	}
}
