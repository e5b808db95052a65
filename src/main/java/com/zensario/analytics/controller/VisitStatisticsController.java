/*
 * Visit statistics for writers and readers. load gives the view translated option lists for bot
 * and user filters; get streams the filtered report as JSON and excel sends it as an .xlsx file.
 * Both build their VisitReport through buildExporter from the same from, to, bot and user request
 * fields.
 */
package com.zensario.analytics.controller;

import com.zensario.analytics.domain.VisitReport;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;

public class VisitStatisticsController extends BaseController {

	@AccessControl2(roles = {Role.WRITER, Role.READER})
	public ViewResult load() {
		JsonObject json = new JsonObject();
		
		json.putArray("bots", array -> {
			// Each key is both the option value and, prefixed with "label.", the translation key,
			// so "filter_bot" is shown as the text of "label.filter_bot".
			for (var key : new String[] { "filter_bot", "show_only_bot" }) {
				array.addObject(o -> {
					o.putString("name", I18n.translate("label." + key));
					o.putString("value", key);
				});
			}
		});
		
		json.putArray("users", array -> {
			for (var key : new String[] { "filter_logged_in", "show_only_logged_in", "filter_writer", "show_only_writer" }) {
				array.addObject(o -> {
					o.putString("name", I18n.translate("label." + key));
					o.putString("value", key);
				});
			}
		});
		
		return new ViewResult("VisitStatistics", json);
	}
	
	@AccessControl2(roles = {Role.WRITER, Role.READER})
	public void get(JsonObject json) {
		writeJsonStream(writer -> buildExporter(json).writeJson(writer));
	}

	@AccessControl2(roles = {Role.WRITER, Role.READER})
	public void excel(JsonObject json) {
		var file = buildExporter(json).toExcel();
		
		// The download name is the translated "label.visit_statistics" plus ".xlsx".
		sendFile(I18n.translate("label.visit_statistics") + ".xlsx", file, file.length());
	}

	/**
	 * The four strings are passed to VisitReport.load as they were read, with no checks here.
	 */
	private static VisitReport buildExporter(JsonObject json) {
		var from = json.getString("from");
		var to = json.getString("to");
		var bot = json.getString("bot");
		var user = json.getString("user");
		var exporter = new VisitReport();
		
		exporter.load(from, to, bot, user);
		
		return exporter;
	}
}
