/*
 * Reloads base backups into the database: restore() extracts each base jar in sorted order and,
 * for every CSV whose table exists, builds an INSERT over the header columns the table still has.
 * restoreFile() reads the rows in batches of 1000, and submitBatch() hands each batch to the
 * executor, where the batch is bound and executed on its own connection. The pending counter,
 * raised before a batch is queued and lowered when its task ends, throttles the reading thread.
 */
package com.zensario.base.tool.backup;

import com.zensario.base.tool.archive.JarArchiver;
import com.zensario.base.tool.csv.CsvReader;
import com.zensario.base.tool.scheduler.SafeTask;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.NullableInt;
import com.zensario.model.SchemaHelper;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

public
class BaseRestore {
	private static final Logger LOG = Logger.getLogger(BaseRestore.class.getName());

	private final JarArchiver csvReader = new JarArchiver();

	private final ExecutorService executor;
	/**
	 * Number of submitted batches whose tasks have not finished; changed only inside blocks
	 * synchronized on this instance.
	 */
	volatile int pending = 0;

	BaseRestore(final ExecutorService executor) {
		this.executor = executor;
	}

	/**
	 * Restores every existing table found in the base backups, the rows are inserted in batches on the executor
	 */
	final void restore() {
		// Returns once the last batch is submitted; batches may still be running on the executor
		// afterwards.
		LOG.info("Base backup restore is started");

		final List< File > baseFiles = BaseBackup.listBackups();
		for (final File baseFile : baseFiles) {
			for (final String tableFile : this.csvReader.extract(baseFile)) {
				final File file = new File(tableFile);
				final String tableName = tableName(file);
				if (!SchemaHelper.tableExists(tableName)) continue;

				LOG.info(tableName + " restore is started");
				this.restoreTable(file, tableName);
			}
		}
	}

	private void restoreTable(File tableFile, String tableName) {
		final List< String > columns = matchingColumns(tableFile);

		final StringBuilder columnsClause = new StringBuilder();
		final StringBuilder valuesClause = new StringBuilder();
		columnsClause.append("INSERT INTO ");
		columnsClause.append(tableName(tableFile));
		columnsClause.append(" (");
		valuesClause.append("VALUES (");

		for (int i = 0; i < columns.size(); i++) {
			if (i != 0) {
				columnsClause.append(", ");
				valuesClause.append(", ");
			}

			columnsClause.append(columns.get(i));
			// One placeholder per kept column, e.g. columns A and B give INSERT INTO T (A, B)
			// VALUES (?, ?).
			valuesClause.append("?");
		}

		columnsClause.append(") ");
		valuesClause.append(")");
		columnsClause.append(valuesClause);
		this.restoreFile(columnsClause.toString(), tableName, tableFile);
	}

	private List< String > matchingColumns(final File tableFile) {
		final List< String > columns = new ArrayList<>();
		try (final CsvReader reader = CsvReader.open(tableFile)) {
			// The first CSV row is the header; only names that are columns of the table are kept,
			// in header order.
			for (final String table : reader.readRow()) {
				if (SchemaHelper.columnExists(tableName(tableFile), table)) columns.add(table);
			}
		}
		return columns;
	}

	private static String tableName(File tableFile) {
		// Strips the extension, e.g. R_USER.csv gives R_USER.
		return tableFile.getName().replaceAll(".csv", "");
	}

	private void restoreFile(String sql, String tableName, File tableFile) {
		try (final CsvReader reader = CsvReader.open(tableFile)) {
			final String[] cols = reader.readRow();
			// Header columns missing from the table; their values are left out of each row's map.
			final Set< String > skippable = unmatchedColumns(tableName, cols);

			int page = 1000;
			long count = 0;
			List< ParameterMap > objectMaps = new ArrayList<>();
			String[] line;
			while ((line = reader.readRow()) != null) {
				++count;
				final ParameterMap objectMap = new ParameterMap();
				for (int i = 0; i < cols.length; i++) {
					if (!skippable.contains(cols[i])) objectMap.put(cols[i], line[i]);
				}

				objectMaps.add(objectMap);
				// Submits on every 1000th row, e.g. 2500 rows give batches of 1000 and 1000 here
				// and the last 500 after the loop; a file with no data rows submits nothing.
				if (count % page == 0L) {
					submitBatch(sql, tableName, objectMaps);
					objectMaps = new ArrayList<>();
				}
			}

			if (!objectMaps.isEmpty()) submitBatch(sql, tableName, objectMaps);
		}
	}

	private static Set< String > unmatchedColumns(final String tableName, final String[] columns) {
		final Set< String > unmatched = new HashSet<>();
		for (final String column : columns) {
			if (!SchemaHelper.columnExists(tableName, column)) unmatched.add(column);
		}

		return unmatched;
	}

	private void submitBatch(final String sql, final String tableName, final List< ParameterMap > items) {
		synchronized (this) {
			// Counted before waiting, so this batch counts itself toward the limit.
			this.pending += 1;
		}

		// Polls once a second while more than 30 batches are pending, holding back the reading
		// thread.
		while (this.pending > 30) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}

		this.executor.execute(new SafeTask() {
			@Override
			public final void execute() {
				Connection conn = null;
				try {
					conn = ConnectionPool.openConnection();
					try (PreparedStatement stmt = conn.prepareStatement(sql)) {
						for (final ParameterMap parameters : items) {
							final Map< String, String > item = parameters.getEntries();
							int position = 0;
							// Positions follow the iteration order of getEntries(), which must
							// match the column order of the INSERT built from the same header.
							for (final String key : item.keySet()) {
								position += 1;
								Object field;
								// A NullableInt result binds SQL NULL with its value as the JDBC
								// type code; any other value is bound as an object.
								if ((field = SchemaHelper.resolveValue(tableName, key, item.get(key))) instanceof NullableInt) {
									stmt.setNull(position, ((NullableInt)field).getValue());
								} else {
									stmt.setObject(position, field);
								}
							}

							stmt.addBatch();
						}

						stmt.executeBatch();
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					// Reached whether the batch succeeds or throws.
					synchronized (BaseRestore.this) {
						// Lowering pending here is what lets the wait loop in submitBatch
						// continue.
						BaseRestore.this.pending -= 1;
					}
					ConnectionPool.releaseConnection(conn);
				}
			}
		});
	}
}
