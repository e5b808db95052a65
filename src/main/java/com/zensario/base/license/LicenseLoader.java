/*
 * Reads license files from the home directory and builds application modules by class-name
 * convention. loadLicenses passes each file accepted by LicenseFileFilter to Hasher.readLicense.
 * It keeps only those that parse and logs the rest, so one unreadable file does not block the
 * others. loadApplication turns an app name into a loader class name and instantiates that class
 * reflectively.
 */
package com.zensario.base.license;

import com.zensario.base.ApplicationModule;
import com.zensario.base.LicenseFileFilter;
import com.zensario.base.tool.security.Hasher;
import com.zensario.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class LicenseLoader {
    private static final Logger logger = Logger.getLogger(LicenseLoader.class.getName());

    public static List<License> loadLicenses() {
        final List<License> licenses = new ArrayList<>();

        for (final File file : listLicenseFiles()) {
            try {
                licenses.add(Hasher.readLicense(file));
            } catch (final Throwable e) {
                Throwable t = e;
                final Throwable t2 = e;
                logger.warning("License key is not parsed properly");
                logger.warning(AppUtils.stackTraceToString(t2));
            }
        }
        return licenses;
    }

    public static File[] listLicenseFiles() {
        // Only files directly in the home directory are considered, not files in its
        // subdirectories.
        return new File(AppUtils.getHomeProperty()).listFiles(new LicenseFileFilter());
    }

    // Loads the application loader class by naming convention, e.g. com.zensario.book.BookApplicationLoader
    public static ApplicationModule loadApplication(final String appName) {
        try {
            // The app name must be a lowercase package name; "book" gives
            // "com.zensario.book.BookApplicationLoader".
            final String className = new StringBuilder().append("com.zensario.").append(appName).append(".").append(StringUtils.capitalize(appName)).append("ApplicationLoader").toString();
            // newInstance needs an accessible no-argument constructor, and any reflection failure
            // is rethrown wrapped in a RuntimeException.
            return (ApplicationModule) Class.forName(className).newInstance();
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
}
