package com.zensario.base;

import com.zensario.base.license.License;
import com.zensario.base.license.LicenseLoader;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * The modules to start: one per licence file under the home, each bound to its licence, in
 * descending order. A licence whose module cannot be loaded is logged and skipped.
 */
public final class ModuleCollection {

    private static final Logger logger = Logger.getLogger(ModuleCollection.class.getName());

    final List<ApplicationModule> modules = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public ModuleCollection() {
        for (License license : LicenseLoader.loadLicenses()) {
            try {
                // Throwable is caught so that linkage errors from a module's classes skip only
                // that licence and not the whole startup.
                modules.add(license.getApplication());
            }
            catch (Throwable t) {
                logger.warning("Application module is not loaded");
                logger.warning(AppUtils.stackTraceToString(t));
            }
        }
        // The raw cast lets the list be sorted by ApplicationModule's own ordering.
        Collections.sort((List) modules);
    }

    /**
     * The base module runs under every other module; it is needed unless a licence names it.
     */
    public boolean isBaseRequired() {
        // Returns false as soon as one module is not non-base. An empty collection gives true.
        for (ApplicationModule module : modules) {
            if (!module.isNonBase()) {
                return false;
            }
        }
        return true;
    }

}
