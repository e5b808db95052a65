/*
 * Admin tools for moving stored visit rows to the JSON exporter one month at a time. migrate finds
 * the earliest visit and gives the VisitMigration view its year and month, or a translated empty
 * message; migrateData exports one calendar month through VisitJsonExporter.
 */
package com.zensario.analytics.controller;

import com.zensario.analytics.domain.VisitJsonExporter;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.json.JsonObject;
import com.zensario.util.MfDate;

import java.sql.SQLException;

public class VisitController extends BaseController {
	
	@AccessControl2(roles = Role.ADMIN)
	public ViewResult migrate() {
		MfDate date = null;

		// Check the earliest visit in database. The earliest month in which there is visit should be migrated.
		try (var con = ConnectionPool.acquireConnection()) {
			// Rows come in ascending R_CREATE_TIME and only the first is read, so date holds the
			// earliest creation time.
			var st = con.prepareStatement("SELECT R_CREATE_TIME FROM R_VISIT ORDER BY R_CREATE_TIME");
			var rs = st.executeQuery();
			if (rs.next()) {
				date = new MfDate(rs.getTimestamp(1).getTime());
			}
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
		
		var json = new JsonObject();
		
		// The empty message is used when no row exists or the earliest date equals MfDate.today().
		if (date == null || date.equals(MfDate.today())) {
			json.putString("message", I18n.translate("label.empty_row"));
		} else {
			json.putInt("year", date.getYear());
			json.putInt("month", date.getMonthValue());
		}
		
		return new ViewResult("VisitMigration", json);
	}
	
	@AccessControl2(roles = Role.ADMIN)
	public void migrateData(int year, int monthIdx) {
		// monthIdx is taken as zero-based: 0 gives the first day of month 1, and to lies one month
		// after from.
		var from = new MfDate(year, monthIdx + 1, 1);
		var to = from.plusMonth(1);
		var exporter = new VisitJsonExporter();
		
		exporter.exportVisits(from, to, true);
	}
}
