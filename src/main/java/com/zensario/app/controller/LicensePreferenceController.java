/*
 * Lets administrators view, check and install license keys. save parses a key, rejects it when its
 * application name doesn't match whether a backup app is installed, stores it, then hands it to
 * the running module of that type or starts the licensed application; get only decodes a key for
 * display.
 */
package com.zensario.app.controller;

import com.zensario.AppType;
import com.zensario.ErrorType;
import com.zensario.base.ApplicationModule;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.license.License;
import com.zensario.base.tool.security.Hasher;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.util.logging.Logger;

public class LicensePreferenceController extends BaseController {

	private static final Logger logger = Logger.getLogger(LicensePreferenceController.class.getName());

	@AccessControl2(roles = Role.ADMIN)
	public ViewResult load() {
		JsonObject json = new JsonObject();
		json.putString("serverId", AppRegistry.getAppKey());
		json.putValue("licenses", License.toJsonArray());
		return new ViewResult("LicensePreference", json);
	}

	@AccessControl2(roles = Role.ADMIN)
	public ViewResult update() {
		JsonObject json = new JsonObject();
		json.putString("serverId", AppRegistry.getAppKey());
		return new ViewResult("LicensePreferenceForm", json);
	}

	@AccessControl2(roles = Role.ADMIN)
	@Transactional
	public void save(User user, JsonObject json) {
		String key = json.getRequiredString("key");
		License license = Hasher.readLicense(key);
		// With a backup app only backup licenses are accepted, and without one backup licenses are
		// refused; both cases throw UNSUPPORTED_LICENSE before anything is saved.
		if (AppUtils.hasBackupApp()) {
			if (!"backup".equals(license.getAppName())) {
				throw ErrorType.UNSUPPORTED_LICENSE.newException();
			}
		} else {
			if ("backup".equals(license.getAppName())) {
				throw ErrorType.UNSUPPORTED_LICENSE.newException();
			}
		}

		license.save(key);

		AppType appType = license.getAppType();
		// Book and book-plus licenses grant the installing administrator the editor and writer
		// roles.
		if (appType == AppType.BOOK || appType == AppType.BOOK_PLUS) {
			user.addRoles(Role.EDITOR, Role.WRITER);
			user.save();
		}

		// A module already registered for the type just receives the new license; otherwise the
		// licensed application is started.
		ApplicationModule module = AppRegistry.getAppByType(license.getAppType());
		if (module != null) {
			module.setLicense(license);
		} else {
			license.getApplication().start();
		}
		logger.info("license_updated_by_" + user);
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonObject get(JsonObject json) {
		try {
			License license = Hasher.readLicense(json.getString("key"));
			return license.toJson2();
		} catch (Throwable e) {
			return new JsonObject("trace", AppUtils.stackTraceToString(e));
		}
	}

}
