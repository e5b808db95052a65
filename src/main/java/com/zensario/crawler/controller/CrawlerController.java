/*
 * Admin endpoints that show, edit and test the crawler-detection patterns kept by CrawlerDetector,
 * which holds all shared state. load splits the patterns into built-in and custom arrays for the
 * "Crawler" view. update puts only the custom ones into a text field for the "CrawlerForm" view.
 * save turns the posted text back into a pattern array. refresh reloads the patterns and then runs
 * load, and test checks one user agent against them.
 */
package com.zensario.crawler.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.text.TextMode;
import com.zensario.crawler.CrawlerDetector;
import com.zensario.crawler.CrawlerPattern;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

public class CrawlerController extends BaseController {
	@AccessControl2(roles=Role.ADMIN)
	public ViewResult load() {
		JsonObject json = new JsonObject();
		JsonArray userPatterns = new JsonArray();
		JsonArray systemPatterns = new JsonArray();
		json.putValue("userPatterns", userPatterns);
		json.putValue("systemPatterns", systemPatterns);
		// Built-in patterns go to the "systemPatterns" array and the rest to "userPatterns"; the
		// form in update() follows the same split.
		for(CrawlerPattern x : CrawlerDetector.getPatterns()) {
			if(x.isBuiltIn()) {
				systemPatterns.addString(x.getPattern());
			}
			else {
				userPatterns.addString(x.getPattern());
			}
		}
		return new ViewResult("Crawler", json);
	}

	@AccessControl2(roles=Role.ADMIN)
	public ViewResult update() {
		JsonObject form = new JsonObject();
		StringBuilder patterns = new StringBuilder();
		// Only non-built-in patterns reach the editable text, one per line with no trailing newline.
		for(CrawlerPattern x : CrawlerDetector.getPatterns()) {
			if(x.isBuiltIn()) {
				//Skip a system pattern
				continue;
			}
			if(patterns.length() > 0) {
				patterns.append("\n");
			}
			patterns.append(x.getPattern());
		}
		form.putString("patterns", patterns.toString());
		return new ViewResult("CrawlerForm", form);
	}
	
	@AccessControl2(roles=Role.ADMIN)
	public void save(JsonObject params) {
		String patterns = TextMode.HTML.get(params.getString("patterns"));
		// Lines split only at \r\n pairs, so "a\r\nb" gives two patterns while "a\nb" stays one; a
		// null field passes null on.
		CrawlerDetector.saveCustomPatterns(patterns == null ? null : patterns.split("\\r\\n"));
	}

	@AccessControl2(roles=Role.ADMIN)
	public void refresh() {
		CrawlerDetector.reloadPatterns();
		load();
	}	
	
	@AccessControl2(roles=Role.ADMIN)
	public JsonObject test(JsonObject params) {
		// Answers with a one-entry object whose "result" holds the detector's verdict for the
		// posted userAgent.
		return new JsonObject("result", CrawlerDetector.isCrawler(params.getString("userAgent")));
	}
	
}
