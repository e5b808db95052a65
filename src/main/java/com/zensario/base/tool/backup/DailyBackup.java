/*
 * Backup job using the daily_ prefix that bundles the files returned by pollNewestBackup into one
 * JAR in the backup directory, named by fileName. listDailyBackups returns the files there whose
 * names start with that prefix, sorted by path.
 */
package com.zensario.base.tool.backup;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.archive.JarArchiver;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DailyBackup extends BackupJob {

    public static List<File> listDailyBackups() {
        // listFiles returns null when the directory is missing or cannot be read, and that becomes
        // an empty list.
        File[] files = Preference.BACKUP_DIR.getDirectory().listFiles(new DailyFileFilter());
        if (files == null) {
            return Collections.emptyList();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    public DailyBackup() {
        super("daily_");
    }

    @Override
    protected final void doBackup() {
        JarArchiver al = new JarArchiver();
        for (File backupFile : pollNewestBackup()) {
            al.addFile(backupFile);
        }
        try {
            al.save(new File(Preference.BACKUP_DIR.getDirectory(), fileName()));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
