package com.zensario.base.tool.security;

import org.apache.commons.lang3.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The keys that encrypt user data at rest. They are given by the system property
 * "3rabbitz.encryption_keys" as "id:secret" pairs separated by commas; the active key is named by
 * "3rabbitz.encryption_active_key", else it is the last one listed. Old keys stay listed so that
 * data written with them can still be read.
 */
public final class EncryptionKeys {

    static final String KEYS_PROPERTY = "3rabbitz.encryption_keys";
    static final String ACTIVE_KEY_PROPERTY = "3rabbitz.encryption_active_key";

    private EncryptionKeys() {
    }

    /** Id of the key new data is encrypted with, or null when no key is configured. */
    public static String getActiveKeyId() {
        Map<String, String> keys = readKeys();
        String active = System.getProperty(ACTIVE_KEY_PROPERTY);
        if (StringUtils.isNotBlank(active)) {
            return keys.containsKey(active.trim()) ? active.trim() : null;
        }
        String last = null;
        for (String id : keys.keySet()) {
            last = id;
        }
        return last;
    }

    /**
     * The active key as it may be shown or logged: its id and a short fingerprint of the secret,
     * never the secret itself. Null when no key is configured.
     */
    public static String getActiveKey() {
        String id = getActiveKeyId();
        if (id == null) {
            return null;
        }
        return id + "#" + Hasher.hash(getSecret(id)).substring(0, 8);
    }

    /** The secret of the key with this id, or null if it is not configured. */
    static String getSecret(String id) {
        return readKeys().get(id);
    }

    private static Map<String, String> readKeys() {
        Map<String, String> keys = new LinkedHashMap<>();
        String value = System.getProperty(KEYS_PROPERTY);
        if (StringUtils.isBlank(value)) {
            return keys;
        }
        for (String pair : value.split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0 && colon < pair.length() - 1) {
                keys.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
            }
        }
        return keys;
    }
}
