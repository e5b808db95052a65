/*
 * Renders plain message pages: one naming the running Java runtime and its version for the old
 * OpenJDK notice, and one saying a restore is in progress.
 */
package com.zensario.base.controller;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.html.page.MessagePage;

public class MessageController extends BaseController {

	public void openJdk() {
		MessagePage page = new MessagePage();
		String message = I18n.translateWithArgs(
				"label.old_open_jdk_used",
				System.getProperty("java.runtime.name"),
				System.getProperty("java.runtime.version")
		);
		writeHtml(page.renderPage(message));
	}

	public void suspend() {
		MessagePage page = new MessagePage();
		String message = I18n.translate("message.restore_is_progressing");
		writeHtml(page.renderPage(message));
	}

}
