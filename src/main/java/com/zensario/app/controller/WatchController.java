/*
 * Lets the current request user check, add or remove their watch on a subject of a given
 * WatchType. All three handlers look up through find, which uses the user from RequestContext.
 * watch creates a record only when none exists, so repeating it adds nothing, and unwatch deletes
 * only an existing one.
 */
package com.zensario.app.controller;

import com.zensario.base.RequestContext;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Watch;
import com.zensario.base.domain.WatchType;
import com.zensario.base.domain.Watches;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.model.Model;

public class WatchController extends BaseController {
	
	public boolean get(WatchType watchType, String subject) {
		Watch watch = find(watchType, subject);
		if (watch != null) {
			return true;
		}
		return false;
	}
	
	@Transactional
	public void watch(WatchType watchType, String subject) {
		Watch watch = find(watchType, subject);
		if (watch == null) {
			Watches.createWatch(watchType, subject);
		}
	}
	
	@Transactional
	public void unwatch(WatchType watchType, String subject) {
		Model model = find(watchType, subject);
		if (model != null) {
			model.delete();
		}
	}

	private static Watch find(WatchType watchType, String subject) {
		return Watches.findWatch(watchType, subject, RequestContext.getUser());
	}

}
