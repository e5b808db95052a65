/*
 * Writes a full base backup: every schema table not in SKIPPED_TABLES is exported to a CSV in the
 * temp directory, and the CSVs are packed into one jar in the backup directory named by
 * fileName(). Afterwards it removes the temp files, every file accepted by DailyFileFilter and
 * every older base backup. listBackups() returns the base jars that BaseRestore reads back.
 */
package com.zensario.base.tool.backup;

import com.zensario.base.SchemaRegistry;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.archive.JarArchiver;
import com.zensario.base.tool.csv.CsvWriter;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.schema.TableDefinition;
import com.zensario.model.ModelQueries;
import com.zensario.util.FileOps;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final
class BaseBackup extends BackupJob {

	public BaseBackup() {
		super("base_");
	}

	public static List<File> listBackups() {
		final File[] files = Preference.BACKUP_DIR.getDirectory().listFiles(new BaseBackupFilter());
		if (files == null) return Collections.emptyList();

		// File sorts by path name, so the date in the names puts the backups in chronological
		// order.
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	@Override
	protected final void doBackup() {
		try {
			final JarArchiver archiver = new JarArchiver();
			for (TableDefinition tableDefinition : SchemaRegistry.getInstance().getSchema().getTables()) {
				final String tableName = tableDefinition.getName();
				if (SKIPPED_TABLES.contains(tableName)) continue;
				archiver.addFile(this.exportTable(tableName));
			}

			archiver.save(new File(Preference.BACKUP_DIR.getDirectory(), this.fileName()));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// The temp CSVs are deleted only after the jar has been saved.
		this.cleanTemp();
		deleteFilesExcept(new DailyFileFilter());
		// Keeps only the jar just written, matched by its name at the end of the path.
		deleteFilesExcept(new BaseBackupFilter(), this.fileName());
	}

	private File exportTable(final String tableName) {
		final File tempFile = new File(tempDir(), tableName + ".csv");
		// Only rows created up to the run's timestamp are exported, so rows inserted while the
		// backup runs are left out.
		final String query = "SELECT * FROM " + tableName + " WHERE " + "R_CREATE_TIME <= ? ";
		Connection conn = null;
		try (CsvWriter writer = CsvWriter.open(tempFile)) {
			conn = ConnectionPool.openConnection();

			try (PreparedStatement stmt = conn.prepareStatement(query)) {
				stmt.setFetchSize(ModelQueries.FETCH_SIZE);
				stmt.setTimestamp(1, new Timestamp(this.getTimestamp().getTimeInMillis()));
				try (ResultSet rset = stmt.executeQuery()) {
					writer.writeResultSet(rset, true);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			ConnectionPool.releaseConnection(conn);
		}

		return tempFile;
	}

	private static void deleteFilesExcept(FilenameFilter exceptFilter, final String... endSubStrings) {
		final File[] oldBackups = Preference.BACKUP_DIR.getDirectory().listFiles(exceptFilter);
		FileOps.forEachFile(oldBackups, (file) -> {
			final String filePath = file.getAbsolutePath();
			boolean toDelete = true;

			// With no end substrings every accepted file is deleted; otherwise a file survives
			// when its absolute path ends with any given substring.
			for (String endSubStr : endSubStrings) {
				if (filePath.endsWith(endSubStr)) {
					toDelete = false;
				}
			}
			if (toDelete) {
				FileOps.deleteFile(file);
			}
		});
	}
}
