/*
 * Anonymous endpoint that passes the request's "userid" field to the password reset service and
 * returns that service's result unchanged.
 */
package com.zensario.app.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.tool.login.PasswordResetService;
import com.zensario.json.JsonObject;

public class ForgotPasswordController extends BaseController {

	@AccessControl2(allowAnonymous = true)
	public JsonObject reset(JsonObject object) {
		return PasswordResetService.resetPassword(object.getString("userid"));
	}
}
