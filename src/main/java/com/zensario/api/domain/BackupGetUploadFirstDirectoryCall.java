/*
 * Finds the year and month of one upload directory and returns them as "directory" with "year" and
 * "month". Top-level entries are sorted newest-first, and each qualifying directory overwrites
 * "directory". The final value therefore comes from the least recently modified qualifying folder.
 * Four-character names are year folders, and eight-character names carry the year and month in
 * their first six characters.
 */
package com.zensario.api.domain;

import com.zensario.base.domain.Preference;
import com.zensario.json.JsonObject;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

/**
 * Backup upload-first-dir api
 */
public class BackupGetUploadFirstDirectoryCall extends ApiRequestHandler {

    @Override
    public void execute() {
        final File dir = Preference.UPLOAD_DIR.getDirectory();
        final File[] files = dir.listFiles();
        // If the upload directory is empty or cannot be listed, no "directory" value is put at
        // all.
        if (files != null && files.length > 0) {
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            for (final File file : files) {
                if (!file.isDirectory()) {
                    continue;
                }
                final String directoryName = file.getName();
                // For a year folder, the month is taken from its subdirectories. Each one
                // overwrites "month", so the oldest subdirectory wins.
                if (directoryName.length() == 4) {
                    final JsonObject yearJson = new JsonObject();
                    yearJson.putInt("year", Integer.parseInt(directoryName));

                    // Ends with the least recently modified month directory
                    final File[] subdirs = file.listFiles();
                    if (subdirs != null && subdirs.length > 0) {
                        Arrays.sort(subdirs, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                        for (final File subdir : subdirs) {
                            if (subdir.isDirectory()) {
                                yearJson.putInt("month", Integer.parseInt(subdir.getName()));
                            }
                        }
                    } else {
                        // A year folder with no entries defaults to month 1. A folder that has
                        // entries but no subdirectories gets no "month" key.
                        yearJson.putInt("month", 1);
                    }
                    putValue("directory", yearJson);
                } else if (directoryName.length() == 8) {
                    final JsonObject yearMonthJson = new JsonObject();
                    // Characters 0–3 give the year and 4–5 the month; the last two characters are
                    // ignored.
                    yearMonthJson.putInt("year", Integer.parseInt(directoryName.substring(0, 4)));
                    yearMonthJson.putInt("month", Integer.parseInt(directoryName.substring(4, 6)));
                    putValue("directory", yearMonthJson);
                }
            }
        }
    }

}
