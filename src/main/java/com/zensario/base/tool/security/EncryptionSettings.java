package com.zensario.base.tool.security;

/**
 * Encryption of user data (name, e-mail) at rest with the keys of {@link EncryptionKeys}.
 * An encrypted value reads "enc:&lt;key id&gt;:&lt;cipher text&gt;"; any other value is plain text and
 * passes decrypt unchanged, so data written before encryption was enabled stays readable.
 */
public final class EncryptionSettings {

    private static final String PREFIX = "enc:";

    private EncryptionSettings() {
    }

    /** True when an active encryption key is configured. */
    public static boolean isEnabled() {
        return EncryptionKeys.getActiveKeyId() != null;
    }

    /** Encrypts with the active key; null, already encrypted values, or no key: unchanged. */
    public static String encrypt(String value) {
        if (value == null || value.startsWith(PREFIX)) {
            return value;
        }
        String keyId = EncryptionKeys.getActiveKeyId();
        if (keyId == null) {
            return value;
        }
        return PREFIX + keyId + ":" + Hasher.encrypt(EncryptionKeys.getSecret(keyId), value);
    }

    /** Decrypts a value written by {@link #encrypt}; plain values pass unchanged. */
    public static String decrypt(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        int colon = value.indexOf(':', PREFIX.length());
        if (colon < 0) {
            return value;
        }
        String keyId = value.substring(PREFIX.length(), colon);
        String secret = EncryptionKeys.getSecret(keyId);
        if (secret == null) {
            throw new IllegalStateException("encryption key '" + keyId + "' is not configured");
        }
        return Hasher.decrypt(secret, value.substring(colon + 1));
    }
}
