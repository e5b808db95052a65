/*
 * Keeps one process-wide registry of application modules keyed by string id, plus a key made once
 * by Hasher.generateKey when the class is first loaded. Modules are added with registerApp and
 * read back by id, by AppType or all together, and getAppLicense chains an id lookup to that
 * module's license.
 */
package com.zensario.base.domain;

import com.zensario.AppType;
import com.zensario.base.ApplicationModule;
import com.zensario.base.license.License;
import com.zensario.base.tool.security.Hasher;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AppRegistry {
    private static final String appKey = Hasher.generateKey();
    /**
     * Insertion-ordered, so getAllApps yields modules in the order they were first registered;
     * registering an id again replaces its module but keeps its place.
     */
    private static Map<String, ApplicationModule> apps = new LinkedHashMap<>();

    public static String getAppKey() {
        return appKey;
    }

    public static boolean hasApp(String id) {
        return apps.containsKey(id);
    }

    public static ApplicationModule getAppByType(AppType appType) {
        // The enum's text is lowercased before lookup, so a module is only found here if it was
        // registered under that lowercase id.
        return apps.get(appType.toString().toLowerCase());
    }

    public static ApplicationModule getApp(String id) {
        return apps.get(id);
    }

    public static Collection<ApplicationModule> getAllApps() {
        // This is the map's live values view, so later registrations show up in a collection
        // obtained earlier.
        return apps.values();
    }

    public static void registerApp(String id, ApplicationModule appModule) {
        apps.put(id, appModule);
    }

    public static License getAppLicense(String id) {
        ApplicationModule appModule;

        if ((appModule = getApp(id)) == null) {
            return null;
        }

        return appModule.getLicense();
    }
}
