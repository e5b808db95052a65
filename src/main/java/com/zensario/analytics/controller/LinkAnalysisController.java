/*
 * Collects each anchor tag marked with class "link" from the text of a book's chapters and returns
 * one JSON object per match, with chapter id and title, element id, href and inner HTML. Chapters
 * for which hasReference() is true, object elements and elements with blank content are all
 * skipped.
 */
package com.zensario.analytics.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonArray;

import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class LinkAnalysisController extends BaseController {

	/**
	 * The two alternatives cover class placed before or after href, so a match fills either groups
	 * 1 and 2 or groups 3 and 4; without DOTALL, the lazy group cannot cross a line break.
	 */
	private static final Pattern linkPattern = Pattern.compile("<a\\s[^>]*class=\"link\"[^>]*href=\"([^\"]+)\"[^>]*>(.*?)</a>|<a\\s[^>]*href=\"([^\"]+)\"[^>]*class=\"link\"[^>]*>(.*?)</a>");
	
	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER})
	public JsonArray getLinks(Book book) {
		var array = new JsonArray();

		var chapters = book.getChapters().stream().filter(c -> !c.hasReference()).collect(Collectors.toList());
		for (var chapter : chapters) {
			for (var element : chapter.getElements()) {
				if (element.isObject()) {
					continue;
				}

				var content = element.getContent();
				if (StringUtils.isBlank(content)) {
					continue;
				}

				var matcher = linkPattern.matcher(content);
				while (matcher.find()) {
					// For <a class="link" href="x">y</a> groups 1 and 2 give "x" and "y"; for <a
					// href="x" class="link">y</a> group 1 is null and groups 3 and 4 give them.
					var url = matcher.group(1) != null ? matcher.group(1) : matcher.group(3);
					var link = matcher.group(2) != null ? matcher.group(2) : matcher.group(4);
					array.addObject(o -> {
						o.putString("chapterId", chapter.getId());
						o.putString("chapterTitle", chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
						o.putString("elementId", element.getId());
						o.putString("url", url);
						o.putString("link", link);
					});
				}
			}
		}

		return array;
	}
}
