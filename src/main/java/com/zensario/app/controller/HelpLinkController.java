/*
 * Redirects a help request either to a locally published help book or to an online help page built
 * from a topic key, the release label and the request locale. Each public action only passes its
 * topic key to openHelpLink.
 */
package com.zensario.app.controller;

import com.zensario.AppVersion;
import com.zensario.base.controller.BaseController;
import com.zensario.base.RequestContext;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.util.AppUtils;

public class HelpLinkController extends BaseController {

	public void book() {
		openHelpLink("book");
	}

	public void editor() {
		openHelpLink("editor");
	}

	public void visual() {
		openHelpLink("visual");
	}

	public void visualEditor() {
		openHelpLink("visual_editor");
	}

	public void webPageEditor() {
		openHelpLink("web_page_editor");
	}

	// Prefers a locally published help book; otherwise redirects to the online help.
	private void openHelpLink(String key) {
		// The two editor topics share the book's publishing and keep their own key as a page
		// anchor; other topics switch to the key backup when a backup app is present.
		String bookKey = key;
		if ("editor".equals(key) || "visual_editor".equals(key)) {
			bookKey = "book";
		} else if (AppUtils.hasBackupApp()) {
			key = "backup";
		}

		// With a backup app no local lookup is made, so every topic goes to the online page.
		Publishing publishing = AppUtils.hasBackupApp() ? null : PublishingLookup.findByLink("3rabbitz_" + bookKey);
		if (publishing != null) {
			String location = "/" + publishing.getLink();
			if ("editor".equals(key) || "visual_editor".equals(key)) {
				location += "#" + key;
			}
			redirect(location);
		} else {
			redirect(String.format("https://www.vendor.example/r/app_help/%s/%s/%s", key,
					AppVersion.getReleaseLabel(), RequestContext.getLocale()));
		}
	}

}
