/*
 * Creates a self-service account from JSON sign-up data. When sign-up is turned off, it throws
 * IllegalStateException. When reCAPTCHA is enabled and the token fails, it throws
 * IllegalArgumentException carrying the caller's User-Agent. Otherwise it fills a new Account from
 * the data, and only if validation passes does it set the locale, encode the password and save.
 */
package com.zensario.app.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Account;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.i18n.LocaleResolver;
import com.zensario.base.tool.login.Recaptcha;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.util.Locale;
import java.util.logging.Logger;

public class SignupController extends BaseController {

	private static final Logger logger = Logger.getLogger(SignupController.class.getName());

	@AccessControl2(allowAnonymous = true)
	@Transactional
	public void create(JsonObject data) {

		if (!Preference.ALLOW_ACCOUNT_SIGNUP.getBoolean()) {
			throw new IllegalStateException();
		}

		var recaptcha = new Recaptcha();
		if (recaptcha.isEnabled() && !recaptcha.verify(data.getString("recaptchaToken"))) {
			throw new IllegalArgumentException(request.getHeader("User-Agent"));
		}

		var account = new Account();
		account.setName(data.getString("name"));
		account.setEmail(data.getString("email"));
		account.setPassword(data.getString("password"));
		account.setRetypePassword(data.getString("retypePassword"));
		// The acceptEmail flag is stored as 1 or 0; a missing flag counts as 0.
		account.setReceiveMail(data.isTrue("acceptEmail") ? 1 : 0);
		account.setReferrer(data.getString("referrer"));
		// Nothing is saved unless validate returns true. The locale is Korean in service mode;
		// otherwise it follows LocaleResolver, Korean or English.
		if (account.validate()) {
			if (AppUtils.isServiceMode()) {
				account.setLocale(Locale.KOREAN);
			} else {
				if (LocaleResolver.isKorean()) {
					account.setLocale(Locale.KOREAN);
				} else {
					account.setLocale(Locale.ENGLISH);
				}
			}
			// Encoding runs after validate, so validation sees the password and retyped password
			// as entered.
			account.encodeCurrentPassword();
			account.save();
			logger.info(String.format("account(%s)_signup", account.getEmail()));
		}
	}
}
