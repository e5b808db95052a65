package com.zensario.util;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address: local part, "@", and a domain of dot-separated labels
 * ending in a top-level label of two or more letters.
 */
public final class EmailValidator {

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");

    private EmailValidator() {
    }

    /** Whether the text is a well-formed e-mail address; null and blank are not. */
    public static boolean isValid(String email) {
        // The length limit applies to the untrimmed text, so surrounding spaces count toward 254,
        // while the pattern checks the trimmed address.
        return email != null && email.length() <= 254 && EMAIL.matcher(email.trim()).matches();
    }
}
