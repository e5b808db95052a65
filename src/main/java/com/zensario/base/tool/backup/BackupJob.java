/*
 * Template for a backup run: run() empties or creates the temp directory, stamps the run time and
 * rotates the transaction log, then calls the subclass's doBackup() and deletes every log file
 * that pollNewestBackup() returns. getTimestamp() and fileName() are valid only after run() has
 * set the timestamp.
 */
package com.zensario.base.tool.backup;

import com.zensario.base.domain.Preference;
import com.zensario.model.TransactionLogger;
import com.zensario.util.FileOps;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public
abstract class BackupJob {
	/**
	 * Table names that BaseBackup leaves out of its export.
	 */
	public static final Set< String > SKIPPED_TABLES = new HashSet<>();

	static {
		SKIPPED_TABLES.add("R_INDEX_ITEM");
		SKIPPED_TABLES.add("R_INDEX_LOG");
		SKIPPED_TABLES.add("R_INDEX_TOKEN");
	}

	private final String prefix;
	private Calendar timestamp;

	public BackupJob(final String prefix) {
		this.prefix = prefix;
	}

	public final String getPrefix() {
		return this.prefix;
	}

	public final void run() {
		try {
			// mkdirs() returns false when the directory already exists, so a leftover temp
			// directory is emptied instead.
			if (!tempDir().mkdirs()) cleanTemp();
			this.timestamp = Calendar.getInstance();
			TransactionLogger.getInstance().rotateLog();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		this.doBackup();
		// delete every log file except the newest one
		Iterator< File > iterator = pollNewestBackup().iterator();

		while (iterator.hasNext()) {
			final File toDelete = iterator.next();
			FileOps.deleteFile(toDelete);
		}

	}

	protected final void cleanTemp() {
		final File[] toDelete = tempDir().listFiles();
		if (toDelete != null) {
			for (final File tempFile : toDelete) {
				FileOps.deleteFile(tempFile);
			}
		}

	}

	protected abstract void doBackup();

	protected final Calendar getTimestamp() {
		return this.timestamp;
	}

	protected final String fileName() {
		// Yields the prefix followed by the timestamp as year-month-day, e.g. base_YYYY-MM-DD.jar,
		// so two runs on one day produce the same name.
		return String.format(this.prefix + "%1$tY-%1$tm-%1$td.jar", this.timestamp);
	}

	protected static List< File > pollNewestBackup() {
		final List< File > files = TransactionLogger.listLogFiles();
		// Drops the final listed file so the caller keeps it; the list must be non-empty, since
		// remove(-1) throws.
		files.remove(files.size() - 1);
		return files;
	}

	protected static File tempDir() {
		return new File(Preference.BACKUP_DIR.getDirectory(), "temp");
	}
}
