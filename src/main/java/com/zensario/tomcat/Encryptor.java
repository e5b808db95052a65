package com.zensario.tomcat;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.security.Hasher;

/**
 * Encrypts database connection settings (url, user name, password) so they can be stored and
 * handed to the container's data source configuration instead of plain text. The key is the
 * application's SEED preference.
 */
public final class Encryptor {

    /**
     * SEED is read on every call, so a changed preference applies to the next call.
     */
    public final String encrypt(String text) {
        return Hasher.encrypt(Preference.SEED.getString(), text);
    }
}
