/*
 * Lists the regular files in the configured log directory whose names end in .log or .zip, sorted
 * by path.
 */
package com.zensario.base.tool.log;

import com.zensario.base.domain.Preference;

import java.io.File;
import java.util.Arrays;

public final class LogFileLister {

    public static File[] listLogFiles(boolean excludePartial) {

        File[] files = Preference.LOG_DIRECTORY.getDirectory().listFiles((File file) -> {
            if (!file.isFile()) {
                return false;
            }
            String name = file.getName();
            if (!name.endsWith(".log") && !name.endsWith(".zip")) {
                // With excludePartial true, names beginning catalina.out are also kept even
                // without either suffix.
                if (!excludePartial || !name.startsWith("catalina.out")) {
                    return false;
                }
            }
            return true;
        });
        // listFiles yields null when the directory cannot be read, and that null is returned as
        // is.
        if (files != null) {
            Arrays.sort(files);
        }

        return files;

    }

}
