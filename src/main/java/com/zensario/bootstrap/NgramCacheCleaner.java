/*
 * Empties the "ngram" folder under the database directory but keeps the folder itself. Failures
 * are logged and never thrown to the caller.
 */
package com.zensario.bootstrap;

import com.zensario.base.domain.Preference;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class NgramCacheCleaner {
    private static final Logger logger = Logger.getLogger(NgramCacheCleaner.class.getName());

    public static void clean() {
        File dir = Preference.DB_DIR.getDirectory("ngram");
        // A missing path, or one that is not a directory, returns quietly instead of reaching
        // cleanDirectory.
        if (!dir.exists() || !dir.isDirectory()) return;
        try {
            FileUtils.cleanDirectory(dir);
        } catch (IOException e) {
            // Only a warning is logged, so startup goes on with whatever files could not be
            // removed.
            logger.log(
                    Level.WARNING,
                    "Failed to clean ngram directory: " + dir.getAbsolutePath(),
                    e
            );
        }
    }
}
