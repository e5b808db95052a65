/*
 * Runs an emailed verification-code step: sendCode creates a code, stores it in a map keyed by
 * user id, records the user id in the HTTP session and mails the code, and verify later checks
 * input against that stored entry. The shared map is the only state linking the two calls, so
 * verify needs sendCode to have run first for the same user id. verify returns false only for an
 * unknown user id; every other failed check throws, and a wrong code may count toward locking the
 * user.
 */
package com.zensario.signon;

import com.zensario.ErrorMode;
import com.zensario.ErrorType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.Mail;
import com.zensario.base.tool.mail.MailSender;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.util.AppUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TwoFactorAuthenticator {
	// Logger
	private static final Logger logger = Logger.getLogger(TwoFactorAuthenticator.class.getName());

	// Enabled
	public static boolean isEnabled() {
		// Two-factor is on only when the system property equals exactly mail; a missing property
		// or any other value leaves it off.
		return "mail".equals(System.getProperty("3rabbitz.2fa_authenticator"));
	}

	// Singleton
	private static final TwoFactorAuthenticator INSTANCE = new TwoFactorAuthenticator();
	public static TwoFactorAuthenticator getInstance() {
		return INSTANCE;
	}

	// Cache
	private final Map<String, VerificationCode> codes;

	private TwoFactorAuthenticator() {
		// Concurrent map: sendCode is not synchronized while verify is, so puts and reads can run
		// concurrently.
		codes = new ConcurrentHashMap<>();
	}

	// Sending code
	public final VerificationCode sendCode(User user, HttpServletRequest req) {
		// Check lock due to multiple failed passwords
		if (user.isLocked()) {
			// A locked user gets no new code; the error message is filled with the
			// verification-code label in lower case.
			throw ErrorType.USER_LOCKED_BY_FAILED_PASSWORD.newExceptionWithMessage(I18n.translateWithArgs(
				"label.user_locked_by_failed_password"
				, I18n.translate("label.verification_code").toLowerCase()
			));
		}
		// Update
		user.resetLoginFailCount();
		// Set user-id
		req.getSession().setAttribute("2fa_user", user.getUserid());
		// Code
		VerificationCode code = new VerificationCode();
		// Putting under the user id replaces any earlier code, so after a resend only the newest
		// code verifies. The fail-count reset just above means each send also clears earlier
		// failed attempts.
		codes.put(user.getUserid(), code);
		// Send Email
		Mail mail = new Mail();
		mail.setType(MailType.TFA);
		mail.setRecipient(user.getEmail());
		mail.setSubject(I18n.translate("label.verification_code"));
		XmlWriter s = new XmlWriter();
		// The mail body is markup: a translated prompt naming the recipient's address, then the
		// code in a styled code element.
		s.openTag("p").appendI18n(I18n.translateWithArgs("label.enter_verification_code", user.getEmail())).openTag("/p");
		s.openTag("p").openTag("code", "style", "font-size: 14px; font-weight: bold; letter-spacing: 4px;").appendText(code.getCode()).openTag("/code").openTag("/p");
		mail.setMessage(s.toString());
		try {
			// Any failure while sending, checked or not, is rethrown wrapped in a
			// RuntimeException; the code put above stays in the map.
			new MailSender().sendOrThrow(mail);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		// Return
		return code;
	}

	// Verification
	public final synchronized boolean verify(String userid, String input) {
		// Get user
		User user = Users.findByUserid(userid);
		// This is the only path that returns false, since every failed check below throws.
		if (user == null) {
			return false;
		}
		// Check lock due to multiple failed passwords
		if (user.isLocked()) {
			throw ErrorType.USER_LOCKED_BY_FAILED_PASSWORD.newExceptionWithMessage(I18n.translateWithArgs(
					"label.user_locked_by_failed_password"
					, I18n.translate("label.verification_code").toLowerCase()
			));
		}
		// Verification
		VerificationCode code = this.codes.get(userid);
		// A missing entry, because no code was sent for this id or it was already used, takes the
		// failure branch just like a wrong code. code.verify may also throw when the code has
		// expired. On success the entry is removed, so a code verifies once.
		if (code != null && code.verify(input)) {
			// Success
			logger.info(user + "_login");
			// Set service mode
			if (AppUtils.isServiceMode()) {
				// In service mode the user gains the HOME role before the login is recorded.
				user.addRoles(Role.HOME);
			}
			// Record successful login
			user.recordLogin();
			// Remove from cache
			codes.remove(userid);
			// Success
			return true;
		} else {
			logger.info(new StringBuilder("user(").append(user).append(")_login_failed_by_incorret_password").toString());
			// Increase failed password count
			if (Preference.ENABLE_PASSWORD_FAIL_LOCK.getBoolean()) {
				// With fail-lock on, each failure adds one to the count and saves the user before
				// isLocked is checked again, so the lock check sees the new count.
				user.setLoginFailCount(user.getLoginFailCount() + 1);
				user.save();
				// Still locked due to multiple failed passwords
				if (user.isLocked()) {
					throw ErrorType.USER_LOCKED_BY_FAILED_PASSWORD.newExceptionInModeWithMessage(
							ErrorMode.SUPPORT_TX
							, I18n.translateWithArgs(
								"label.user_locked_by_failed_password"
								, I18n.translate("label.verification_code").toLowerCase()
						)
					);
				} else {
					// The message key is built from the count; for example, a third failure uses
					// label.login_failed_3.
					throw ErrorType.LOGIN_FAILED.newExceptionInModeWithMessage(
							ErrorMode.SUPPORT_TX
							, I18n.translateWithArgs(
								"label.login_failed_" + user.getLoginFailCount()
								, I18n.translate("label.verification_code").toLowerCase()
						)
					);
				}
			} else {
				// With fail-lock off, the count is left unchanged and a LOGIN_FAILED error with no
				// custom message is thrown.
				throw ErrorType.LOGIN_FAILED.newException();
			}
		}
	}

	// Get code by user
	public final VerificationCode codeFor(User user) {
		// Returns null when no code is stored, for example after a successful verify removed it.
		return this.codes.get(user.getUserid());
	}
}
