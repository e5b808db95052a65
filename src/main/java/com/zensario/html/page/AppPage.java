/*
 * Builds the main application page for the user of the current request. It creates a Page with the
 * app title in that user's locale, then loads style and script bundles according to which apps are
 * installed. It ends with an inline script that starts AppController with a JSON option object
 * carrying feature flags and the user's locale-specific banners.
 */
package com.zensario.html.page;

import com.zensario.ModuleType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.book.domain.Banner;
import com.zensario.book.domain.BannerService;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;
import com.zensario.base.domain.User;

import java.util.Locale;

public final class AppPage {

	public final Page buildPage() {
		User user = RequestContext.requireUser();

		Locale locale = user.getLocale();
		Page page = new Page(AppUtils.getAppTitle(), locale);

		// When a backup app is present it takes precedence, and only a reduced set of bundles is
		// loaded, whatever the home or book checks return.
		if(AppUtils.hasBackupApp()) {
			page.addWebStyles(Web.WEB, Web.APP, Web.QUERY, Web.CHART);
		}
		else {
			page.addWebStyles(Web.WEB, Web.DOC, Web.APP, Web.BOOK, Web.FORUM, Web.TASK, Web.QUERY, Web.CHART, Web.GRAPHVIEW);
		}

		page.applyModule(ModuleType.APP);

		if(AppUtils.hasBackupApp()) {
			page.addWebScripts(Web.WEB, Web.APP, Web.BACKUP, Web.QUERY, Web.CHART);
		}
		else {
			// The internal script bundle is added only when there is a home app and no backup app.
			if(AppUtils.hasHomeApp()) {
				page.addWebScripts(Web.WEB, Web.DOC, Web.APP, Web.BOOK, Web.FORUM, Web.TASK, Web.QUERY, Web.CHART, Web.GRAPHVIEW, Web.INTERNAL);
			}
			else {
				page.addWebScripts(Web.WEB, Web.DOC, Web.APP, Web.BOOK, Web.FORUM, Web.TASK, Web.QUERY, Web.CHART, Web.GRAPHVIEW);
			}
		}

		JsonObject parameter = ModuleType.APP.createOption();
		parameter.putBoolean("home", AppUtils.hasHomeApp());
		parameter.putBoolean("supportNotificationWatch", Preference.SUPPORT_NOTIFICATION_WATCH.getBoolean());
		parameter.putBoolean("supportBook", AppUtils.hasBookApp());
		parameter.putBoolean("supportQuery", AppUtils.hasHomeApp());

		JsonArray array = new JsonArray();
		// The array is stored by reference, so banners added after this put still appear in the
		// rendered options.
		parameter.putValue("banners", array);

		for (Banner banner : BannerService.getAppBanners(user.getLocale())) {
			array.addValue(banner.toJson(JsonMode.SIMPLE));
		}

		page.addFormattedScript("Applications.init(() => new AppController(), %s);", parameter);

		return page;
	}
}
