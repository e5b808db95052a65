/*
 * Copies every row of one table from the pooled source database into a given target connection and
 * tracks status and progress for JSON reporting. migrate builds a parameterized INSERT from the
 * schema's columns, counts the source rows, then streams a SELECT * into batched inserts of 200
 * rows, updating count and rate as batches flush. toJson reports name, status, rate, total and
 * count.
 */
package com.zensario.migration;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.schema.Column;
import com.zensario.base.tool.sql.schema.TableDefinition;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonSerializable;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class MigrationTarget implements JsonSerializable {

	private static final Logger logger = Logger.getLogger(MigrationTarget.class.getName());

	final TableDefinition schema;
	private Status status = Status.WAITING;
	private long total;
	private long count;
	private int rate;

	MigrationTarget(TableDefinition schema) {
		this.schema = schema;
	}

	/**
	 * Runs at most once per target: only a WAITING target proceeds, and the check is synchronized,
	 * so a second call returns without copying. Any failure sets FAILED and is rethrown wrapped in
	 * a RuntimeException.
	 */
	final synchronized void migrate(Connection targetConnection) {
		if (status != Status.WAITING) {
            return;
        }

		logger.info(String.format("%s migration started", schema.getName()));
		status = Status.STARTED;

		final StringBuilder sqlInsert = new StringBuilder("INSERT INTO ")
                .append(schema.getName())
                .append("(");

		final List<Column> cols = schema.getColumns();

		// Schema column order fixes both the name list and the placeholder positions; for columns
		// a and b the statement is INSERT INTO t(a, b) VALUES(?, ?).
		for (int i = 0; i < cols.size(); i++) {
			if (i > 0) {
                sqlInsert.append(", ");
            }
			sqlInsert.append(cols.get(i).getName());
		}

		sqlInsert.append(") VALUES(");

		for (int i = 0; i < cols.size(); i++) {
			if (i > 0) {
                sqlInsert.append(", ");
            }
			sqlInsert.append("?");
		}

		sqlInsert.append(")");

		try (Connection sourceConnection = ConnectionPool.acquireConnection()) {
			try (PreparedStatement sourceStmt = sourceConnection.prepareStatement("SELECT COUNT(*) " +
                    "FROM " + schema.getName())) {
				try (ResultSet rs = sourceStmt.executeQuery()) {
					// An empty COUNT result counts as zero rows, which skips the copy but still
					// marks the target COMPLETED at rate 100.
					total = rs.next() ? rs.getLong(1) : 0;
				}
			}

			if (total != 0) {
				try (PreparedStatement sourceStmt = sourceConnection.prepareStatement("SELECT * FROM " + schema.getName())) {
					try (ResultSet rs = sourceStmt.executeQuery()) {
						try (PreparedStatement targetStmt = targetConnection.prepareStatement(sqlInsert.toString())) {
							while (rs.next()) {
								for (int i = 0; i < cols.size(); i++) {
									// Values are read by column name but bound by position i + 1,
									// matching the INSERT's column order; CLOBs are converted to
									// strings first.
									Object o = rs.getObject(cols.get(i).getName());
									if (o instanceof Clob) {
										o = clobToString(o);
									}
									targetStmt.setObject(i + 1, o);
								}
								targetStmt.addBatch();
								// Every 200th row flushes the batch; rate is the integer
								// percentage, so 400 of 1000 rows gives 40.
								if (++count % 200 == 0) {
									targetStmt.executeLargeBatch();
									targetStmt.clearBatch();
									rate = (int) (100F * count / total);
									logger.log(Level.FINE, String.format("%s migration rate: %d", schema.getName(), rate));
								}
							}
							// Flushes the remainder, such as the last 50 of 450 rows; when count
							// is a multiple of 200 the loop has already flushed.
							if (count % 200 != 0) {
								targetStmt.executeLargeBatch();
								targetStmt.clearBatch();
							}
						}
					}
				}
			}

			rate = 100;
			status = Status.COMPLETED;
		}
		catch (Exception e) {
			status = Status.FAILED;
			throw new RuntimeException(e);
		}
		finally {
			logger.info(String.format("%s migration completed", schema.getName()));
		}
	}

	private static String clobToString(Object objClob) {
		Clob clob = (Clob)objClob;
		try {
			return clob.getSubString(1, (int)clob.length());
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	enum Status {
		WAITING,
		STARTED,
		COMPLETED,
		FAILED
	}

	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject json = new JsonObject();
		json.putString("name", schema.getName());
		json.putEnum("status", status);
		json.putInt("rate", rate);
		json.putLong("total", total);
		json.putLong("count", count);
		return json;
	}
}
