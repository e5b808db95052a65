/*
 * Creates a dated database backup by running the SQL BACKUP TO command on a pooled connection,
 * then prunes older daily zip files. The connection is returned to the pool whether or not the
 * statement succeeds, and SQL failures surface as RuntimeException. Pruning keeps the files that
 * come first in reverse name order.
 */
package com.zensario.base.tool.backup;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.util.FileOps;
import com.zensario.util.MfDate;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

public final class DailyBackupRotation extends BackupJob {

    public DailyBackupRotation() {
        super("base_");
    }

    @Override
    @SneakyThrows
    protected final void doBackup() {
        Connection conn = null;
        try {
            conn = ConnectionPool.acquireConnection();
            try (Statement stmt = conn.createStatement()) {
                // BACKUP TO path
                stmt.execute(String.format("BACKUP TO '%s/daily_%s.zip'", Preference.BACKUP_DIR.getDirectory().getAbsolutePath(), MfDate.today()));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionPool.releaseConnection(conn);
        }

        // keep only the configured number of newest backups, at least one
        final List<File> backupNamesBackups = listDailyBackupsNewestFirst();
        // A zero or negative setting is raised to 1; with a count of 3 and five files, indices 3
        // and 4, the two last in reverse name order, are deleted.
        int containFiles = Math.max(1, Preference.BACKUP_KEEP_COUNT.getInt());
        if (backupNamesBackups.size() > containFiles) {
            for (int i = containFiles; i < backupNamesBackups.size(); i++) {
                FileOps.deleteFile(backupNamesBackups.get(i));
            }
        }
    }

    public static List<File> listDailyBackupsNewestFirst() {
        final File backupDirectory = Preference.BACKUP_DIR.getDirectory();
        if (!backupDirectory.isDirectory()) {
            return Collections.emptyList();
        }
        // Only regular files named daily_*.zip count, and a null listFiles result becomes an empty
        // array; reverseOrder compares File paths, so daily_b.zip sorts before daily_a.zip.
        return Arrays.stream(Optional.ofNullable(backupDirectory.listFiles())
                .orElse(new File[0])).filter(file -> file.isFile()
                && file.getName().startsWith("daily_")
                && file.getName().endsWith(".zip")).sorted(Comparator.reverseOrder()).collect(Collectors.toList());
    }

}
