/*
 * Shows administrators a page of login records and searches them by creation time. search parses
 * the from and to strings into dates and returns logins whose R_CREATE_TIME falls between them.
 */
package com.zensario.app.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.login.Login;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.util.MfDate;

public class LoginHistoryController extends BaseController {

	@AccessControl2(roles = Role.ADMIN)
	public ViewResult load() {
		return new ViewResult("LoginHistories");
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonArray search(JsonObject json) {
		MfDate from = new MfDate(json.getString("from"));
		MfDate to = new MfDate(json.getString("to"));
		// No ordering is applied to the returned records.
		return ModelQueries.toJsonArray(Login.class, c -> {
			c.addDateBetween("R_CREATE_TIME", from, to);
		});
	}

}
