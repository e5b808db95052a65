/*
 * Models a user account stored through ModelQueries, with its email, name, salted password digest,
 * referrer, locale, time zone and mail opt-in. On sign-up, the raw password and its retyped copy
 * are set, validate checks them, and encodePassword then replaces the password with a digest and
 * clears the copy. Validation must therefore run before encoding. Logins are checked by Password,
 * recorded by recordLogin, and exposed as a session User by getUser or as JSON by toJson.
 */
package com.zensario.base.domain;

import com.zensario.ErrorType;
import com.zensario.base.tool.oauth.OAuthType;
import com.zensario.base.tool.security.Hasher;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.annotation.OnRename;
import com.zensario.model.annotation.OnUpdate;
import com.zensario.util.AppUtils;
import com.zensario.util.EmailValidator;

import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

@OnRename(handler=AccountAfterPersist.class)
@OnUpdate(handler=AccountAfterDelete.class)
public class Account extends Model
{
	private static final long serialVersionUID = 976925739924458916L;

	private String salt;

	private String email;

	private String name;

	private int receiveMail;

	private String referrer;

	private Timestamp lastLoginTime;

	private Locale locale;

	private TimeZone timeZone;

	/**
	 * Raw password as entered, replaced by its salted hash when encoded
	 */
	private String password;

	/** 사용자가 입력한 비밀번호와 첫번째 비밀번호 입력값이 일치하는지에 대한 비교를 위해서만 사용하는 필드, RAW PASSWORD 보관 */
	private String retypePassword;

	/**
	 * Runs an equality query on the R_EMAIL column and returns the first row, or null when nothing
	 * matches; if several rows share the email, only the first one returned is used.
	 */
	public static Account findByEmail(String email) {
		Condition cond = new Condition();
		cond.addEqual("R_EMAIL", email);
		List<Account> accounts = ModelQueries.findAll(Account.class, cond);
		if (accounts.isEmpty())
			return null;

		return accounts.get(0);
	}

	public String getSalt() {
		return salt;
	}

	public String getEmail() {
		return email;
	}

	public final void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public Locale getLocale() {
		// The Korean default is stored in the field, so toJson, which reads the field directly,
		// sees it only after this getter has run once.
		if (locale == null)
			locale = Locale.KOREAN;
		return locale;
	}

	public final void setLocale(Locale locale) {
		this.locale = locale;
	}

	public TimeZone getTimeZone() {
		// The JVM default zone at the time of the first call is cached in the field.
		if (timeZone == null)
			timeZone = TimeZone.getDefault();
		return timeZone;
	}

	public final void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public boolean isReceiveMail() {
		// Only the value 1 counts as opted in; 0, 2 or -1 all read as false.
		return (receiveMail == 1);
	}

	public int getReceiveMail() {
		return receiveMail;
	}

	public final void setReceiveMail(int receiveMail) {
		this.receiveMail = receiveMail;
	}

	public String getReferrer() {
		return referrer;
	}

	public final void setReferrer(String referrer) {
		// Blank input is ignored, so a referrer of "GOOGLE" stays after setReferrer("  ") and
		// cannot be cleared here.
		if (StringUtils.isBlank(referrer))
			return;
		this.referrer = referrer;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setRetypePassword(String retypePassword) {
		this.retypePassword = retypePassword;
	}

	/**
	 * Hashes the current password
	 */
	public final void encodeCurrentPassword() {
		encodePassword(this.password);
	}

	/**
	 * Hashes the given raw password with the salt
	 */
	public final void encodePassword(String password) {
		// Preparing
		if (isPersistent() == false || StringUtils.isBlank(salt))
			salt = Hasher.generateSalt();

		// Encoding (key-stretched as in Password, which also checks it); the raw retyped copy is
		// dropped so that only the digest is stored
		this.password = Password.stretch(password, salt, Password.ITERATIONS);
		this.retypePassword = null;
	}

	/**
	 * Whether the referrer names a social login provider
	 */
	public final boolean isSocialLogin() {
		// Prefix match and case sensitive, so "GOOGLE_1" counts but "google" does not; getUser
		// matches differently, by substring against OAuthType names.
		return referrer != null
				&& (referrer.startsWith("GOOGLE")
						|| referrer.startsWith("NAVER")
						|| referrer.startsWith("FACEBOOK"));
	}

	/**
	 * Checks a raw password against the stored one
	 *
	 * @param currentPassword
	 * @return
	 */
	public final boolean checkPassword(String currentPassword) {
		// The stored digest is wrapped in a Password, and the comparison is left to
		// checkAccountPassword, which also receives this account.
		Password password = new Password();
		password.setPassword(this.password);
		return password.checkAccountPassword(this, currentPassword);
	}

	public final boolean validate()
	{
		// Checks run in a fixed order, and the first failure throws its error, so this never
		// returns false; it must run before encodePassword, which nulls retypePassword.
		if (StringUtils.isBlank(email))
			throw ErrorType.ENTER_EMAIL.newException();

	    if (EmailValidator.isValid(email) == false)
	    	throw ErrorType.INVALID_EMAIL.newException();

		// Duplication check
	    Condition condition = new Condition();
	    condition.addEqual("R_EMAIL", email);
	    List<Account> accounts = ModelQueries.findAll(Account.class, condition);
	    // No rows passes, and one row whose id equals this account's id passes. One row with
	    // another id, or two or more rows, throws; a new account with a null id also throws when
	    // any row exists.
	    if (accounts.isEmpty() == false && (accounts.size() != 1 || accounts.get(0).getId().equals(this.getId()) == false))
	    	throw ErrorType.ALREADY_USED_EMAIL.newException();

		if (StringUtils.isBlank(name))
			throw ErrorType.ENTER_NAME.newException();

		new PasswordPolicy();

		if (StringUtils.isBlank(password))
			throw ErrorType.ENTER_PASSWORD.newException();

		if (StringUtils.equals(password, retypePassword) == false)
			throw ErrorType.PASSWORD_MISMATCH.newException();

		PasswordPolicy policy = new PasswordPolicy();
		if (policy.isNotComplex(password))
			throw ErrorType.IS_NOT_COMPLEX_MESSAGE.newException();

		return true;
	}

	public User getUser() {
		// The email doubles as the userid, and the id is copied so the User maps back to this row.
		User user = new User();
		user.setId(this.getId());
		user.setUserid(getEmail());
		user.setName(getName());
		user.setEmail(getEmail());
		user.setLocale(this.getLocale());
		user.setTimeZone(this.getTimeZone());

		// Service mode grants HOME, WRITER and ACCOUNT; otherwise only HOME.
		if (AppUtils.isServiceMode())
			user.setRoles(new Role[] { Role.HOME, Role.WRITER, Role.ACCOUNT });
		else
			user.setRoles(new Role[] { Role.HOME });

		user.setPreference("by_account", "true");
		for (OAuthType oAuth : OAuthType.values()) {
			// Strings.CS.contains returns false for a null referrer, and the loop stops at the
			// first OAuthType name found.
			if (Strings.CS.contains(this.referrer, oAuth.toString())) {
				user.setPreference("by_oauth", "true");
				break;
			}
		}

		return user;
	}

	public final void recordLogin()
	{
		// Saves at once, which also persists any other unsaved field changes.
		lastLoginTime = new Timestamp(System.currentTimeMillis());
		this.save();
	}

	public int getNumberOfBook() {
		// Reads the per-account config key "book" with 3 as default; visual uses "visual" with 1.
		return getConfigIntOrDefault("book", 3);
	}

	public int getNumberOfVisual() {
		return getConfigIntOrDefault("visual", 1);
	}

	@Override
	public String toString() {
		return name + "/" + email;
	}

	@Override
	public JsonObject toJson(JsonMode jsonMode) {
		JsonObject json = new JsonObject();
		json.putString("id", getId());
		json.putString("email", email);
		json.putString("name", name);
		json.putString("locale", AppUtils.getLocaleDisplayName(locale));
		json.putInt("receiveMail", receiveMail);
		json.putString("referrer", referrer);
		json.putInt("countOfBook", getNumberOfBook());
		json.putInt("countOfVisual", getNumberOfVisual());
		json.putLong("createTime", getCreateTimeInMillis());
		json.putLong("updateTime", getUpdateTimeInMillis());
		// Accounts that never logged in serialize lastLoginTime as 0.
		json.putLong("lastLoginTime", (lastLoginTime != null) ? lastLoginTime.getTime() : 0L);
		return json;
	}
}
