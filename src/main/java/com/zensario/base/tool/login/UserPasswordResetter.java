/*
 * Resets a User's password by generating a random one, mailing it from the password_notify
 * template in the user's locale, then storing the new password and deleting the user's tokens.
 * Every outcome, failure included, is returned as a JSON object with a translated message instead
 * of being thrown.
 */
package com.zensario.base.tool.login;

import com.zensario.base.domain.Password;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.domain.UserToken;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.Mail;
import com.zensario.base.tool.mail.MailSender;
import com.zensario.base.tool.mail.MailTemplate;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.text.TextMode;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.util.RandomPasswordGenerator;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserPasswordResetter {

	private static final Logger LOGGER = Logger.getLogger(UserPasswordResetter.class.getName());

	private final User user;

	public UserPasswordResetter(User user) {
		this.user = user;
	}

	public final JsonObject resetPassword() {

		try {

			String newPassword = new RandomPasswordGenerator().generate();

			Mail mail = new Mail();
			mail.setRecipient(user.getEmail());
			mail.setSubject(MailTemplate.getSubject("password_notify", user.getLocale(), getClass()));
			mail.setType(MailType.PASSWORD);

			String message = MailTemplate.getBody("password_notify", user.getLocale(), getClass());
			message = message.replaceAll(Pattern.quote("${password}"), Matcher.quoteReplacement(newPassword));
			// The address comes from the DOMAIN_URL preference; quoteReplacement keeps any $ or
			// backslash in each value literal.
			message = message.replaceAll(Pattern.quote("${url}"), Matcher.quoteReplacement(Preference.DOMAIN_URL.getString()));
			message = message.replaceAll(Pattern.quote("${userid}"), Matcher.quoteReplacement(user.getUserid()));
			message = message.replaceAll(Pattern.quote("${email}"), Matcher.quoteReplacement(user.getEmail()));
			// The name is inserted as the HTML form of the display text.
			message = message.replaceAll(Pattern.quote("${name}"), Matcher.quoteReplacement(user.getDisplayName(TextMode.HTML)));

			mail.setMessage(message);

			// If sending throws, the password and tokens below are left untouched.
			new MailSender().sendOrThrow(mail);

			Password password = new Password();
			// The new Password is built from the plain text for this user before being attached to
			// it.
			password.updatePassword(user, newPassword);
			user.setPassword(password);

			// invalidate existing user tokens

			UserToken.deleteByUser(user);

			LOGGER.info("user(" + user + "_" + user.getEmail() + ")_password_reset");

			return JsonConverter.buildObject((JsonObject json) -> {
				json.putString("message", I18n.translateWithArgs("message.password_reset_success", user.getEmail()));
			});

		}
		catch (Throwable e) {
			// Failures are logged with the stack trace at SEVERE plus a short info line, then
			// reported with the generic failure message.
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			LOGGER.info("user(" + user + "_" + user.getEmail() + ")_password_reset_failed_by_mail_setup");
			return JsonConverter.buildObject((JsonObject json) -> {
				json.putString("message", I18n.translate("message.password_reset_failed"));
			});
		}

	}

}
