/*
 * Accepts file names that start with the prefix of a DailyBackup job, which is built anew on every
 * call.
 */
package com.zensario.base.tool.backup;

import java.io.File;
import java.io.FilenameFilter;

public final class DailyFileFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith(new DailyBackup().getPrefix());
    }
}
