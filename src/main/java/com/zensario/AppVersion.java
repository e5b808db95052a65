package com.zensario;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Version of the running build, read once from {@code <home>/bin/version.properties} (written by an
 * install or a software update) or else from the {@code version.properties} shipped beside this
 * class. Keys: build.book_version (e.g. "5.0.0"), build.release (e.g. "2025-0879"), build.number,
 * build.time (epoch millis), build.java_version, build.monaco_editor_version.
 */
public final class AppVersion {
    private static final Logger logger = Logger.getLogger(AppVersion.class.getName());

    private static final String PRODUCT = "3Rabbitz";

    /**
     * Must stay declared above bookVersion: static fields initialise in order, and bookVersion
     * reads this one.
     */
    private static final Properties properties = load();

    /** The book component version, "major.minor.patch"; licences are checked against its major. */
    public static final String bookVersion = properties.getProperty("build.book_version", "");

    private AppVersion() {
    }

    private static Properties load() {
        Properties result = new Properties();
        // The bundled file is loaded first, so keys in the home file loaded next override it.
        try (InputStream in = AppVersion.class.getResourceAsStream("version.properties")) {
            // A missing bundled file leaves every getter on its default instead of failing.
            if (in != null) result.load(in);
        } catch (Exception e) {
            logger.log(Level.WARNING, "bundled version.properties unreadable", e);
        }
        // Each source fails on its own and is only logged, because an exception escaping this
        // static initialiser would make AppVersion unusable.
        try {
            File file = new File(AppUtils.getHomeProperty(), "bin/version.properties");
            if (file.isFile()) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    result.load(in);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "bin/version.properties unreadable", e);
        }
        return result;
    }

    public static String getBookVersion() {
        return bookVersion;
    }

    public static String getBuildNumber() {
        return properties.getProperty("build.number", "");
    }

    /** Build time in epoch milliseconds, 0 when unknown. */
    public static long getBuildTime() {
        try {
            // Surrounding spaces are accepted; any other text yields 0.
            return Long.parseLong(properties.getProperty("build.time", "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The release label, e.g. "2025-0879"; also the cache-busting query of resource URLs. */
    public static String getReleaseLabel() {
        // Without a release key the book version is used as the label.
        return properties.getProperty("build.release", bookVersion);
    }

    /** The product and release as the update server knows it, e.g. "3Rabbitz-2025-0879". */
    public static String getProductName() {
        return PRODUCT + "-" + getReleaseLabel();
    }

    /** Product, release and book version, e.g. "3Rabbitz-2025-0879 (5.0.0_879)". */
    public static String getFullVersion() {
        return getProductName() + " (" + bookVersion + "_" + getBuildNumber() + ")";
    }

    /** The page title of application pages that have no title of their own. */
    public static String getTitle() {
        return PRODUCT;
    }

    /** The Monaco editor version, the folder under /resource/monaco_editor/. */
    public static String getMonacoEditorVersion() {
        return properties.getProperty("build.monaco_editor_version", "");
    }

    /** The libraries this build runs with: name and the version their jar declares. */
    public static JsonArray getLibraries() {
        JsonArray array = new JsonArray();
        addLibrary(array, "Apache Commons Lang", "org.apache.commons.lang3.StringUtils");
        addLibrary(array, "Apache Commons Text", "org.apache.commons.text.StringEscapeUtils");
        addLibrary(array, "Apache Commons IO", "org.apache.commons.io.FileUtils");
        addLibrary(array, "JavaMail", "javax.mail.Session");
        addLibrary(array, "Apache Derby", "org.apache.derby.jdbc.EmbeddedDriver");
        return array;
    }

    private static void addLibrary(JsonArray array, String name, String className) {
        String version = null;
        try {
            // Passing false loads the class without running its static initialisers. The version
            // is the jar's Implementation-Version, which can be absent.
            Package p = Class.forName(className, false, AppVersion.class.getClassLoader()).getPackage();
            version = p == null ? null : p.getImplementationVersion();
        } catch (Throwable e) {
            return; // not on the class path
        }
        JsonObject library = new JsonObject();
        library.putString("name", name);
        library.putString("version", version == null ? "" : version);
        array.addValue(library);
    }

    /** The font files installed under {@code <home>/web/resource/font}. */
    public static JsonArray getFonts() {
        JsonArray array = new JsonArray();
        // listFiles returns null for a missing or unreadable folder, which gives an empty list.
        File[] files = new File(AppUtils.getHomeProperty(), "web/resource/font").listFiles();
        if (files != null) {
            // listFiles has no defined order; sorting keeps the list stable.
            java.util.Arrays.sort(files);
            for (File file : files) {
                // Lower-cased only for the extension test; the listed name keeps its case.
                String name = file.getName().toLowerCase();
                if (file.isFile() && (name.endsWith(".ttf") || name.endsWith(".otf") || name.endsWith(".woff2"))) {
                    array.addString(file.getName());
                }
            }
        }
        return array;
    }
}
