/*
 * Lists uploaded files whose last-modified time falls in a requested range, for a given year and
 * month taken from the JSON body. It scans two layouts under the upload directory: nested
 * year/month/subdirectory folders, and top-level folders whose names start with the year and
 * two-digit month. Both scans add entries to one shared array of name, size and relative path. The
 * array is returned under "files".
 */
package com.zensario.api.domain;

import com.zensario.base.domain.Preference;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.io.File;

/**
 * Backup upload files
 */
public class BackupGetUploadFilesCall extends ApiRequestHandler {

    @Override
    public void execute() {

        // Without a JSON body the handler returns at once and puts no "files" value.
        final JsonObject json = getJsonBody();
        if (json == null) {
            return;
        }
        // The year is used as-is; the month is zero-padded to two digits, so month 3 becomes "03".
        // This matches the folder names in both layouts.
        final String year = Integer.toString(json.getInt("year"));
        final String month = String.format("%02d", json.getInt("month"));
        final long from = json.getLong("from");
        final long to = json.getLong("to");
        final JsonArray filesJson = new JsonArray();

        // Files under <year>/<month>/<subdirectory>
        final File outerMonthDir = Preference.UPLOAD_DIR.getDirectory(year);
        // Each level is checked for existence, so a missing year or month folder leaves this scan
        // empty instead of failing.
        if (outerMonthDir.exists()) {

            final File monthDir = new File(outerMonthDir, month);
            if (monthDir.exists()) {
                final File[] subDirs = monthDir.listFiles();
                // listFiles returns null when the path cannot be listed, so every listing is
                // null-checked before iterating.
                if (subDirs != null) {
                    for (final File subdir : subDirs) {
                        if (!subdir.isDirectory()) {
                            continue;
                        }
                        final File[] files = subdir.listFiles();
                        if (files != null) {
                            for (final File file : files) {
                                // Only regular files are reported, and names ending in "_t" are
                                // excluded.
                                if (!file.isFile() || file.getName().endsWith("_t")) {
                                    continue;
                                }
                                final long lastModified = file.lastModified();
                                // The range is half-open: a file modified exactly at "from" is
                                // excluded, and one modified exactly at "to" is included.
                                if (lastModified > from && lastModified <= to) {
                                    filesJson.addObject(
                                        fileJson -> {
                                            fileJson.putString("name", file.getName());
                                            fileJson.putLong("size", file.length());
                                            // The path is relative to the upload directory, as
                                            // year/month/subdirectory.
                                            fileJson.putString("path", String.format("%s/%s/%s", year, month, subdir.getName()));
                                        }
                                    );
                                }
                            }
                        }
                    }
                }
            }
        }

        // Files under directories whose names start with <year><month>
        final File dir = Preference.UPLOAD_DIR.getDirectory();
        if (dir.exists()) {
            final File[] subDirs = dir.listFiles();
            if (subDirs != null) {
                for (final File subdir : subDirs) {
                    // The prefix is the year string followed by the padded month, so month 3
                    // matches any top-level folder whose name begins with the year followed by
                    // "03".
                    if (!subdir.isDirectory() || !subdir.getName().startsWith(year + month)) {
                        continue;
                    }
                    final File[] files = subdir.listFiles();
                    if (files != null) {
                        for (final File file : files) {
                            if (!file.isFile() || file.getName().endsWith("_t")) {
                                continue;
                            }
                            final long lastModified = file.lastModified();
                            if (lastModified > from && lastModified <= to) {
                                filesJson.addObject(
                                    fileJson -> {
                                        fileJson.putString("name", file.getName());
                                        fileJson.putLong("size", file.length());
                                        // In this layout the path is just the top-level folder
                                        // name.
                                        fileJson.putString("path", subdir.getName());
                                    }
                                );
                            }
                        }
                    }
                }
            }
        }

        putValue("files", filesJson);
    }

}
