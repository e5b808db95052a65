/*
 * Serves the admin screen for UI appearance and date formats. load copies the current preferences
 * into a JSON model and adds two lists of date-pattern choices, each labelled with the current
 * time in that pattern. set writes a single preference, choosing boolean or string storage from
 * its value type, persists it, and reloads the color registry when the color system changes.
 */
package com.zensario.app.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Preference.PreferenceValueType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.color.ColorRegistry;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.util.Date;
import java.util.logging.Logger;

public class UiSettingsController extends BaseController {
	
	private static final Logger logger = Logger.getLogger(UiSettingsController.class.getName());

	@AccessControl2(roles = Role.ADMIN)
	public ViewResult load() {
		var settings = new JsonObject();
		settings.putString("logo", Preference.LOGO.getString());
		settings.putString("favicon", Preference.FAVICON.getString());
		settings.putString("logoPosition", Preference.LOGO_POSITION.getString());
		settings.putBoolean("fillLogoBackground", Preference.FILL_LOGO_BACKGROUND.getBoolean());
		settings.putString("themeColor", Preference.UI_COLOR.getString());
		settings.putString("accentColor", Preference.UI_ACCENT_COLOR.getString());
		settings.putBoolean("enableOklch", Preference.ENABLE_OKLCH.getBoolean());
		
		settings.putString("colorSystem", Preference.COLOR_SYSTEM.getString());
		settings.putBoolean("fillIcon", Preference.FILL_ICON.getBoolean());

		settings.putString("dateHourMinuteFormat", Preference.DATE_HOUR_MINUTE_FORMAT.getString());
		settings.putString("dateHourMinuteSecondFormat", Preference.DATE_HOUR_MINUTE_SECOND_FORMAT.getString());

		// One timestamp is shared by all four examples, so every label shows the same instant.
		var now = new Date(System.currentTimeMillis());

		// Each choice's value is the pattern itself, and its name is the pattern followed by the
		// current time in that pattern, in parentheses; this list holds minute precision in
		// 12-hour and 24-hour forms.
		settings.putArray("formatValues1", it -> {
			for (var pattern : new String[] { "yyyy-MM-dd a hh:mm", "yyyy-MM-dd HH:mm" }) {
				it.addObject(item -> {
					item.putString("value", pattern);
					item.putString("name", String.format("%s (%s)", pattern, AppUtils.createDateFormat(pattern).format(now)));
				});
			}
		});
		// The same two forms with seconds appended after a dot.
		settings.putArray("formatValues2", it -> {
			for (var pattern : new String[] { "yyyy-MM-dd a hh:mm.ss", "yyyy-MM-dd HH:mm.ss" }) {
				it.addObject(item -> {
					item.putString("value", pattern);
					item.putString("name", String.format("%s (%s)", pattern, AppUtils.createDateFormat(pattern).format(now)));
				});
			}
		});
		return new ViewResult("UISettings", settings);
	}

	@AccessControl2(roles = Role.ADMIN)
	public void set(User currentUser, Preference pref, JsonObject data) {
		// Boolean preferences read value through isTrue, so a missing value stores false; all
		// other types store the string as sent.
		if (pref.getValueType() == PreferenceValueType.BOOL) {
			pref.setBoolean(data.isTrue("value"));
		} else {
			pref.setString(data.getString("value"));
		}
		pref.persist();

		// The registry reloads after persist, and only for COLOR_SYSTEM; theme and accent color
		// changes do not trigger it.
		if (pref == Preference.COLOR_SYSTEM) {
			ColorRegistry.load();
		}
		// getValue is read after the update, so the log shows the new value.
		logger.info(String.format("Preference(%s/%s)_set_by_%s", pref.name(), pref.getValue(), currentUser));
	}
}
