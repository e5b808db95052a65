/*
 * Resets an Account's password by generating a random one, mailing it from the
 * account_password_notify template in the account's locale, and only then storing its encoded
 * form. Success and every failure both end in a JSON object holding a translated message, so
 * resetPassword never throws to its caller.
 */
package com.zensario.base.tool.login;

import com.zensario.base.domain.Account;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.Mail;
import com.zensario.base.tool.mail.MailSender;
import com.zensario.base.tool.mail.MailTemplate;
import com.zensario.base.tool.mail.MailType;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.util.RandomPasswordGenerator;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountPasswordResetter {

	private static final Logger LOGGER = Logger.getLogger(AccountPasswordResetter.class.getName());

	private final Account account;

	public AccountPasswordResetter(Account account) {
		this.account = account;
	}

	public final JsonObject resetPassword() {

		try {

			String newPassword = new RandomPasswordGenerator().generate();

			Mail mail = new Mail();
			mail.setRecipient(account.getEmail());
			mail.setSubject(MailTemplate.getSubject("account_password_notify", account.getLocale(), getClass()));
			mail.setType(MailType.ACCOUNT_PASSWORD);

			String message = MailTemplate.getBody("account_password_notify", account.getLocale(), getClass());
			// Pattern.quote makes the ${...} placeholder literal, and quoteReplacement keeps any $
			// or backslash in the substituted value from being read as a group reference.
			message = message.replaceAll(Pattern.quote("${password}"), Matcher.quoteReplacement(newPassword));
			message = message.replaceAll(Pattern.quote("${email}"), Matcher.quoteReplacement(account.getEmail()));
			message = message.replaceAll(Pattern.quote("${name}"), Matcher.quoteReplacement(account.getName()));

			mail.setMessage(message);

			// If sending throws, the lines below are skipped and the stored password is not
			// changed.
			new MailSender().sendOrThrow(mail);

			account.encodePassword(newPassword);

			account.save();

			LOGGER.info("account(" + account.getEmail() + ")_password_reset");

			return JsonConverter.buildObject((JsonObject json) -> {
				json.putString("message", I18n.translateWithArgs("message.password_reset_success", account.getEmail()));
			});

		}
		catch (Throwable e) {
			// Every Throwable, including one raised by save, is logged and reported as a mail
			// setup failure.
			LOGGER.info("account(" + account.getEmail() + ")_password_reset_failed_by_mail_setup");
			return JsonConverter.buildObject((JsonObject json) -> {
				json.putString("message", I18n.translate("message.password_reset_failed"));
			});
		}

	}

}
