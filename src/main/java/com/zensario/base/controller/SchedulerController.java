/*
 * Lists every registered scheduler for administrators, each as its JSON form, and hands the array
 * to the "Scheduler" view.
 */
package com.zensario.base.controller;

import com.zensario.base.domain.Role;
import com.zensario.base.tool.scheduler.Scheduler;
import com.zensario.base.tool.scheduler.SchedulerManager;
import com.zensario.json.JsonArray;

import java.util.Comparator;

/**
 * The scheduler page of the admin menu: every scheduler the started modules registered.
 */
public class SchedulerController extends BaseController {

	@AccessControl2(roles = Role.ADMIN)
	public ViewResult load() {
		JsonArray schedulers = new JsonArray();
		// Sorted by key so the page lists the schedulers in the same order on every load.
		SchedulerManager.getInstance().getTasks().values().stream()
				.sorted(Comparator.comparing(Scheduler::getKey))
				.forEach(scheduler -> schedulers.addValue(scheduler.toJson()));
		return new ViewResult("Scheduler", schedulers);
	}

}
