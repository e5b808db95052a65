/*
 * Admin view of revision statistics: load offers writers to choose from as name and userid pairs,
 * and get reads from, to and user from the request and writes an AnalyticsReport as a JSON stream.
 */
package com.zensario.analytics.controller;

import com.zensario.analytics.domain.AnalyticsReport;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.Users;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

public class RevisionStatisticsController extends BaseController {

	@AccessControl2(roles = Role.ADMIN)
	public ViewResult load() {
		var writers = new JsonArray();

		var users = Users.iterateUsers();
		while (users.hasNext()) {
			var user = users.next();
			// A user is offered only when holding the WRITER role and being active.
			if (user.hasRole(Role.WRITER) && user.isActive()) {
				writers.addObject(o -> {
					o.putString("name", user.getName());
					o.putString("value", user.getUserid());
				});
			}
		}
		
		return new ViewResult("RevisionStatistics", writers);
	}
	
	@AccessControl2(roles = Role.ADMIN)
	public void get(JsonObject json) {
		// Reading the parameters, loading the report and writing it all happen inside the callback
		// passed to writeJsonStream.
		writeJsonStream(writer -> {
			var from = json.getString("from");
			var to = json.getString("to");
			var user = json.getString("user");
			var report = new AnalyticsReport();
			report.load(from, to, user);
			report.streamJson(writer);
		});
	}
}
