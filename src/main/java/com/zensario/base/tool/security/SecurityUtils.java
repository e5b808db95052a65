package com.zensario.base.tool.security;

import com.zensario.base.domain.AppRegistry;
import com.zensario.base.license.License;

/**
 * Security entry points used by the install and preference pages.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /** Decodes a licence key; like {@link Hasher#readLicense(String)}, refuses every key. */
    public static License readLicense(String key) {
        return Hasher.readLicense(key);
    }

    /** The server id of this run, which a licence must name. */
    public static String getServerId() {
        return AppRegistry.getAppKey();
    }
}
