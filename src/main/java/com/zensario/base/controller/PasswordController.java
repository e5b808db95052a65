/*
 * Confirms the user's current password to mark their data as protected. It gives a 401 when user
 * data protection is off, throws CURRENT_PASSWORD_IS_NOT_CORRECT on a wrong password and returns
 * an empty object on success.
 */
package com.zensario.base.controller;

import com.zensario.ErrorType;
import com.zensario.base.domain.User;
import com.zensario.base.domain.UserDataProtector;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

public class PasswordController extends BaseController {

	public JsonObject verify(User user, JsonObject json) {
		if (!AppUtils.isUserDataProtected()) throw ErrorType.ERROR_401.newException();
		if (user.checkPassword(json.getString("currentPassword"))) {
			UserDataProtector.markDataProtected(user);
		} else {
			throw ErrorType.CURRENT_PASSWORD_IS_NOT_CORRECT.newException();
		}
		return new JsonObject();
	}

}
