/*
 * Lets an admin switch request timing on and off by putting a PerformanceFilter in front of the
 * filter FrontFilter currently uses, and read or clear what it recorded. The monitor is created on
 * the first start and kept in a static field, so it and its recorded requests survive stop and are
 * shared by every instance of this controller.
 */
package com.zensario.analytics.controller;

import com.zensario.base.FrontFilter;
import com.zensario.base.PerformanceFilter;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

public class PerformanceMonitorController extends BaseController {

	private static PerformanceFilter monitor;
	
	@AccessControl2(roles = Role.ADMIN)
	public ViewResult load() {
		var json = new JsonObject();
		
		json.putBoolean("started", isMonitoring());
		
		return new ViewResult("PerformanceMonitor", json);
	}
	
	@AccessControl2(roles = Role.ADMIN)
	public void start() {
		if (monitor == null) {
			monitor = new PerformanceFilter();
		}
		
		// Without this check a second start would make the monitor its own delegate.
		if (! isMonitoring()) {
			monitor.setDelegate(FrontFilter.getCurrentFilter());
			FrontFilter.setCurrentFilter(monitor);
		}
	}
	
	@AccessControl2(roles = Role.ADMIN)
	public void stop() {
		if (monitor == null) {
			return;
		}
		
		if (isMonitoring()) {
			// Puts back the filter that was current when start ran; the monitor and its recorded
			// requests are kept.
			FrontFilter.setCurrentFilter(monitor.getDelegate());
		}
	}
	
	@AccessControl2(roles = Role.ADMIN)
	public void clear() {
		if (monitor == null) {
			return;
		}
		
		monitor.clearRecentRequests();
		refresh();
	}
	
	@AccessControl2(roles = Role.ADMIN)
	public JsonArray refresh() {
		var array = new JsonArray();
		
		if (monitor != null) {
			for (var item : monitor.getRecentRequests()) {
				array.addObject(o -> {
					o.putString("path", item.path);
					// Milliseconds become seconds, e.g. 1500 gives 1.5.
					o.putFloat("time", item.elapsedMillis / 1000f);
				});
			}
		}
		
		return array;
	}
	
	private static boolean isMonitoring() {
		// Tests the type, not identity, so any PerformanceFilter in front counts as monitoring.
		return monitor != null && FrontFilter.getCurrentFilter() instanceof PerformanceFilter;
	}
}
