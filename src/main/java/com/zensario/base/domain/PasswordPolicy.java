package com.zensario.base.domain;

import org.apache.commons.lang3.StringUtils;

/**
 * The password rules. A complex password is required only while the USE_COMPLEX_PASSWORD
 * preference is on: then it needs at least 8 characters with a letter, a digit and a character
 * that is neither.
 */
public class PasswordPolicy {

	private static final int MIN_COMPLEX_LENGTH = 8;

	/**
	 * "ok" for an acceptable password, otherwise a status key that callers show as
	 * "label.&lt;key&gt;": "enter_password" or "is_not_complex_message".
	 */
	public final String validate(String password) {
		if (StringUtils.isBlank(password)) {
			return "enter_password";
		}
		if (isNotComplex(password)) {
			return "is_not_complex_message";
		}
		return "ok";
	}

	/** True when complex passwords are required and this one does not meet the rule. */
	public final boolean isNotComplex(String password) {
		if (!Preference.USE_COMPLEX_PASSWORD.getBoolean()) {
			return false;
		}
		if (password == null || password.length() < MIN_COMPLEX_LENGTH) {
			return true;
		}
		boolean letter = false, digit = false, other = false;
		for (char ch : password.toCharArray()) {
			if (Character.isLetter(ch)) {
				letter = true;
			} else if (Character.isDigit(ch)) {
				digit = true;
			} else if (!Character.isWhitespace(ch)) {
				other = true;
			}
		}
		return !(letter && digit && other);
	}
}
