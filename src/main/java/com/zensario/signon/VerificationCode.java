/*
 * Holds one randomly drawn six-digit code, its creation time, and a validity period read from
 * preferences at construction. It checks input against the code until that period runs out.
 */
package com.zensario.signon;

import com.zensario.ErrorType;
import com.zensario.base.domain.Preference;

import java.security.SecureRandom;

public final class VerificationCode {
	// Authentication info
	private final String code;

	// Code info
	private final long createdAt;
	private final int validity;

	public VerificationCode() {
		// nextInt(900000) yields 0 to 899999, so the code spans 100000 to 999999 and always has
		// six digits.
		code = String.valueOf(100000 + new SecureRandom().nextInt(900000));
		createdAt = System.currentTimeMillis();
		validity = Preference.TFA_VALIDITY_PERIOD.getInt();
	}

	// Code
	public final String getCode() {
		return code;
	}

	// Remaining seconds
	public final int remainingSeconds() {
		if (validity > 0) {
			// For example, a validity of 300 with 120 seconds elapsed gives 180; the value goes
			// negative after expiry. A validity of zero or less means no expiry, reported as -1.
			return (int)((createdAt + ((long)validity * 1000) - System.currentTimeMillis()) / 1000);
		} else {
			return -1;
		}
	}
	
	// Verify code
	public final boolean verify(String input) {
		// Check time expiry
		if (validity > 0 && System.currentTimeMillis() > createdAt + ((long)validity * 1000)) {
			// An expired code throws even when the input matches.
			throw ErrorType.TIME_EXPIRED.newException();
		}

		// Verify code
		return code.equals(input);
	}
}
