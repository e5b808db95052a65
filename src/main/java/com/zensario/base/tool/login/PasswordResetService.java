/*
 * Chooses which resetter handles a password reset request: the identifier is tried first as a User
 * userid, then as an Account email. When neither matches, an error is thrown.
 */
package com.zensario.base.tool.login;

import com.zensario.ErrorType;
import com.zensario.base.domain.Account;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.util.logging.Logger;

public class PasswordResetService {

	private static final Logger logger = Logger.getLogger(PasswordResetService.class.getName());

	public static JsonObject resetPassword(String userid) {

		User user = Users.findByUserid(userid);

		if (user != null) {
			UserPasswordResetter passwordResetter = new UserPasswordResetter(user);
			return passwordResetter.resetPassword();
		}
		else {

			Account account = Account.findByEmail(userid);

			if (account != null) {
				// Accounts that sign in externally are refused with AUTHENTICATED_EXTERNALLY
				// instead of getting a new password.
				if (account.isSocialLogin()) {
					throw ErrorType.AUTHENTICATED_EXTERNALLY.newException();
				}
				AccountPasswordResetter passwordResetter = new AccountPasswordResetter(account);
				return passwordResetter.resetPassword();
			}

		}

		logger.info("password_reset_failed_by_unknown_userid(" + userid + ")");

		// Neither lookup matched; the error names an email in service mode and a userid otherwise.
		if (AppUtils.isServiceMode()) {
			throw ErrorType.UNKNOWN_EMAIL.newException();
		}

		throw ErrorType.UNKNOWN_USERID.newException();

	}

}
