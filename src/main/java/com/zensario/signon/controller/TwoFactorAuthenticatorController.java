/*
 * Exposes three anonymous endpoints for the second login step. verify checks a submitted code and,
 * on success, logs the user in and clears the pending user id; resend mails a new code; profile
 * reports the pending user's email and the seconds left on the stored code. Each endpoint starts
 * with pendingUser, which reads the user id that sendCode placed in the session.
 */
package com.zensario.signon.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ParamName;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.json.JsonObject;
import com.zensario.signon.LoginSession;
import com.zensario.signon.TwoFactorAuthenticator;

import javax.servlet.http.HttpSession;

@ParamName(name = "/2fa")
public class TwoFactorAuthenticatorController extends BaseController {
	// User
	private User pendingUser() {
		// Check
		if (!TwoFactorAuthenticator.isEnabled()) {
			// Every endpoint fails with a 400 when two-factor is off, when a user is already
			// logged in, or when the session or its pending user id is missing.
			throw ErrorType.ERROR_400.newException();
		}
		// Client
		if (currentUser() != null) {
			throw ErrorType.ERROR_400.newException();
		}
		// Session
		HttpSession s = this.request.getSession(false);
		// getSession(false) creates no session, so a client that never passed the first step gets
		// a 400 instead of a new empty session.
		if (s == null) {
			throw ErrorType.ERROR_400.newExceptionWithMessage("userid_required");
		}
		String userid = (String)s.getAttribute("2fa_user");
		if (userid == null) {
			throw ErrorType.ERROR_400.newExceptionWithMessage("userid_required");
		}
		// User
		return Users.findByUserid(userid);
	}

	// Verify
	@AccessControl2(allowAnonymous = true)
	public JsonObject verify(String code) {
		User user = pendingUser();
		// A wrong or expired code surfaces as an exception thrown from verify.
		boolean verified = TwoFactorAuthenticator.getInstance().verify(user.getUserid(), code);
		if (verified) {
			new LoginSession(this.request, this.response).login(user, false);
			// Remove user-id
			HttpSession s = this.request.getSession(false);
			if (s != null) {
				// Clearing the pending id after login stops it from being used again in this
				// session.
				s.removeAttribute("2fa_user");
			}
		}
		return new JsonObject("verified", Boolean.TRUE);
	}

	// Resend
	@AccessControl2(allowAnonymous = true)
	public JsonObject resend() {
		// Validity check
		User user = pendingUser();
		// New code
		TwoFactorAuthenticator.getInstance().sendCode(user, this.request);
		// Return
		return new JsonObject(
			"email", user.getEmail()
			, "period", TwoFactorAuthenticator.getInstance().codeFor(user).remainingSeconds()
		);
	}

	// Profiling
	@AccessControl2(allowAnonymous = true)
	public JsonObject profile() {
		// Validity check
		User user = pendingUser();
		// Return
		return new JsonObject(
			"email", user.getEmail()
			, "period", TwoFactorAuthenticator.getInstance().codeFor(user).remainingSeconds()
		);
	}
}
