/*
 * Renders the RestoreManager view with a model that holds only the configured restore API string,
 * read from preferences on each load.
 */
package com.zensario.backup.controller;

import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.json.JsonObject;

public class RestoreManagerController extends BaseController {

	public ViewResult load() {
		JsonObject model = new JsonObject();
		model.putString("restoreApi", Preference.RESTORE_API.getString());

		return new ViewResult("RestoreManager", model);
	}

}
