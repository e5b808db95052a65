/*
 * The body is the html of the stored ROBOTS page, or an empty string when that page or its html is
 * missing.
 */
package com.zensario.book.page;

import com.zensario.base.controller.KnownStaticRequestHandler;

/**
 * Serves /robots.txt from the ROBOTS web page.
 */
public final class RobotsTxtHandler implements KnownStaticRequestHandler {

	@Override
	public final String getPath() {
		return "/robots.txt";
	}

	@Override
	public final String getContent() {
		WebPage webPage = WebPage.getRobots();
		String content = (webPage == null ? null : webPage.getHtml());

		return content == null ? "" : content;
	}

}
