/*
 * Handles sign-in, OAuth hand-off and sign-out for anonymous callers. A POST to login packs the
 * form fields into a JSON object and passes it to submit, which tries three credential sources in
 * a fixed order: LDAP, then application users by userid, then accounts by email. It stops at the
 * first source that returns true. The user and account checks throw when they find the id but
 * reject the password, so later sources are not tried. A successful check either sends a
 * two-factor code or calls completeLogin, which sets the locale, optionally remembers the user and
 * stores the user in the session.
 */
package com.zensario.app.controller;

import com.zensario.ErrorMode;
import com.zensario.ErrorType;
import com.zensario.base.RememberMeAuth;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Account;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.i18n.LocaleResolver;
import com.zensario.base.tool.ldap.LdapAuthenticator;
import com.zensario.base.tool.oauth.OAuthRedirector;
import com.zensario.base.tool.oauth.OAuthType;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.html.page.LoginPage;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.signon.TwoFactorAuthenticator;
import com.zensario.util.AppUtils;

import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class SignonController extends BaseController {
	
	private static final Logger logger = Logger.getLogger(SignonController.class.getName());

	@AccessControl2(allowAnonymous = true)
	public JsonObject parameter(String id) {
		return LoginPage.createLoginOptions(id);
	}

	@AccessControl2(allowAnonymous = true)
	@Transactional
	public void login() {
		// Requests for which isNotPublishedViewerDomain is false are rejected with 401 before any
		// form handling or page rendering.
		if (!AppUtils.isNotPublishedViewerDomain(request)) {
			throw ErrorType.ERROR_401.newException();
		}

		if (isPost()) {
			var data = JsonConverter.buildObject(it -> {
				it.putString("userid", stringParameter("userid"));
				it.putString("password", stringParameter("password"));
				// Only the exact string "true" turns remember-me on; an absent parameter or any
				// other value such as "on" gives false.
				it.putBoolean("rememberMe", "true".equals(stringParameter("remember_me")));
			});

			// The return keeps a POST from also rendering the login page; a failed login leaves
			// submit by exception instead.
			submit(data);
			return;
		}

		var page = new LoginPage(request, response);
		page.render();
	}

	@AccessControl2(allowAnonymous = true)
	@Transactional
	public void submit(JsonObject data) {
		// Only the userid is trimmed, and the trimmed value is used for all three lookups,
		// including the account email lookup.
		var userid = StringUtils.trim(data.getString("userid"));
		var password = data.getString("password");
		var rememberUser = data.isTrue("rememberMe");

		// Order matters: a userid that LDAP accepts never reaches the application-user lookup or
		// its fail-count locking.
		if (authenticateWithLdap(userid, password, rememberUser)) {
			return;
		}

		if (authenticateWithAppUser(userid, password, rememberUser)) {
			return;
		}

		if (authenticateWithAccount(userid, password, rememberUser)) {
			return;
		}
		
		// This is reached only when LDAP did not authenticate and neither Users nor Account knows
		// the userid.
		logger.info(userid + "_login_failed_by_incorret_user_info");
		throw ErrorType.LOGIN_FAILED.newException();
	}

	private boolean authenticateWithLdap(String userid, String password, boolean rememberUser) {
		var authenticator = LdapAuthenticator.getInstance();

		// Blank credentials skip LDAP and fall through to the other sources, which still run with
		// the same values.
		if (!LdapAuthenticator.isLdapConfigured() || StringUtils.isBlank(userid) || StringUtils.isBlank(password)) {
			return false;
		}

		var user = authenticator.authenticate(userid, password);
		if (user == null) {
			return false;
		}

		logger.info(user + "_login_by_ldap");
		// With two-factor enabled, only a code is sent; recordLogin and completeLogin are skipped,
		// so the session is not set here, yet true still ends submit.
		if (TwoFactorAuthenticator.isEnabled()) {
			TwoFactorAuthenticator.getInstance().sendCode(user, request);
		} else {
			user.recordLogin();
			completeLogin(user, rememberUser);
		}
		return true;
	}

	private boolean authenticateWithAppUser(String userid, String password, boolean rememberUser) {
		var appUser = Users.findByUserid(userid);
		if (appUser == null) {
			return false;
		}

		// The lock is checked before the password, so even a correct password is refused while the
		// user is locked.
		if (appUser.isLocked()) {
			throw ErrorType.USER_LOCKED_BY_FAILED_PASSWORD.newExceptionWithMessage(
					I18n.translateWithArgs("label.user_locked_by_failed_password", I18n.translate("label.password").toLowerCase()));
		}

		if (!appUser.checkPassword(password)) {
			logger.info("user(" + appUser + ")_login_failed_by_incorret_password");
			// Failures are counted only when this preference is on; the count is saved before
			// isLocked is checked again, so the failure that reaches the limit is both stored and
			// reported as a lock.
			if (Preference.ENABLE_PASSWORD_FAIL_LOCK.getBoolean()) {
				appUser.setLoginFailCount(appUser.getLoginFailCount() + 1);
				appUser.save();
				if (appUser.isLocked()) {
					throw ErrorType.USER_LOCKED_BY_FAILED_PASSWORD.newExceptionInModeWithMessage(ErrorMode.SUPPORT_TX,
							I18n.translateWithArgs("label.user_locked_by_failed_password", I18n.translate("label.password").toLowerCase()));
				}
				// The message key carries the running count: on the third failure the key is
				// "label.login_failed_3".
				throw ErrorType.LOGIN_FAILED.newExceptionInModeWithMessage(ErrorMode.SUPPORT_TX,
						I18n.translateWithArgs("label.login_failed_" + appUser.getLoginFailCount(), I18n.translate("label.password").toLowerCase()));
			}
			throw ErrorType.LOGIN_FAILED.newException();
		}

		logger.info(appUser + "_login");
		if (TwoFactorAuthenticator.isEnabled()) {
			TwoFactorAuthenticator.getInstance().sendCode(appUser, request);
		} else {
			// In service mode Role.HOME is added before recordLogin, on every successful login
			// without two-factor.
			if (AppUtils.isServiceMode()) {
				appUser.addRoles(Role.HOME);
			}
			appUser.recordLogin();

			completeLogin(appUser, rememberUser);
		}
		return true;
	}

	private boolean authenticateWithAccount(String userid, String password, boolean rememberUser) {
		var account = Account.findByEmail(userid);
		if (account == null) {
			return false;
		}

		// Accounts have no fail counter or lock; a wrong password throws the plain LOGIN_FAILED
		// error.
		if (!account.checkPassword(password)) {
			logger.info("account(" + account.getEmail() + ")_login_failed_by_incorret_password");
			throw ErrorType.LOGIN_FAILED.newException();
		}

		account.recordLogin();
		
		// The session holds the account's User, not the Account itself.
		completeLogin(account.getUser(), rememberUser);
		return true;
	}

	private void completeLogin(User currentUser, boolean rememberUser) {
		// incrementVersion is evaluated only when hasHomeApp is true; if it returns true, the
		// locale is forced to Korean. Otherwise a user with no locale takes the request's locale,
		// and an existing locale is kept.
		if (AppUtils.hasHomeApp() && currentUser.incrementVersion()) {
			currentUser.setLocale(Locale.KOREAN);
		} else if (!currentUser.hasLocale()) {
			currentUser.setLocale(LocaleResolver.localeFromRequest(request));
		}
		if (rememberUser) {
			RememberMeAuth.rememberUser(currentUser, response);
		}
		// The user is stored in the session last, after the locale and remember-me steps.
		Users.setCurrentUser(request, currentUser);
	}

	@AccessControl2(allowAnonymous = true)
	public void connect() {
		// The OAuth type goes into the session before the redirect. Without OAuth, the path
		// parameter is appended to the login URL as given, without encoding.
		if (OAuthRedirector.isEnabled()) {
			Users.setSessionAttribute(request, "OAUTH_TYPE", OAuthType.RABBITZ);
			OAuthRedirector.redirectWithPath(request, response, stringParameter("path"));
		} else {
			redirect("/r/signon/login?path=" + stringParameter("path"));
		}
	}

	@AccessControl2(allowAnonymous = true)
	public void logout(User appUser) {
		Users.logout(request, response);
		logger.info(appUser + "_logout");

		// A configured logout path takes precedence over the site root.
		if (Preference.LOGOUT_REDIRECT_PATH.configured()) {
			redirect(Preference.LOGOUT_REDIRECT_PATH.getString());
		} else {
			redirect("/");
		}
	}
}
