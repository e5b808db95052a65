/*
 * Reads the column, key-constraint and non-unique-index layout of the current MySQL database from
 * INFORMATION_SCHEMA into table definitions, one query per pass, with each row routed to its table
 * through getOrCreateTable. Table and object names are uppercased, and rows of any table whose
 * uppercased name lacks the R_ prefix are skipped. TEXT and MEDIUMTEXT columns take their logical
 * type from the registered DatabaseSchema. The constraint and index passes resolve columns with
 * findColumn, using the same uppercased spelling that loadColumns gives them.
 */
package com.zensario.base.tool.sql.schema;

import com.zensario.base.SchemaRegistry;
import com.zensario.model.ModelQueries;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class MySqlSchemaReader extends SchemaReader {

	/**
	 * Every load method passes an uppercased name, so a table stored as r_item still matches as
	 * R_ITEM; a null result tells the caller to skip the row.
	 */
	@Override
	protected final TableDefinition getOrCreateTable(final String tableName) {
		// only tables with the "R_" prefix are read
		if (tableName == null || !tableName.startsWith("R_"))
			return null;
		return super.getOrCreateTable(tableName);
	}

	@Override
	protected final void loadColumns() {

		final StringBuilder selectSql = new StringBuilder();

		selectSql.append("SELECT TABLE_NAME,");
		selectSql.append("       COLUMN_NAME,");
		selectSql.append("       DATA_TYPE,");
		selectSql.append("       CHARACTER_MAXIMUM_LENGTH,");
		selectSql.append("       IS_NULLABLE");
		selectSql.append("  FROM INFORMATION_SCHEMA.COLUMNS");
		selectSql.append(" WHERE 1 = 1");
		selectSql.append("   AND TABLE_SCHEMA = database()");
		// In SQL LIKE, '_' matches any single character, so this is only a coarse prefilter: a
		// table such as RX_LOG can come back here and is then dropped by getOrCreateTable.
		selectSql.append("   AND TABLE_NAME LIKE 'R_%'");
		selectSql.append(" ORDER BY TABLE_NAME, ORDINAL_POSITION");

		try (final Statement selectStmt = connection.createStatement()) {

			selectStmt.setFetchSize(ModelQueries.FETCH_SIZE);

			try (final ResultSet selectCursor = selectStmt.executeQuery(selectSql.toString())) {

				while (selectCursor.next()) {

					final TableDefinition tableDef = this.getOrCreateTable(selectCursor.getString(1).toUpperCase());

					if (tableDef == null)
						continue;

					final String columnTable  = selectCursor.getString(1).toUpperCase();
					final String columnName   = selectCursor.getString(2).toUpperCase();
					final String columnType   = selectCursor.getString(3).toUpperCase();
					// getInt yields 0 when CHARACTER_MAXIMUM_LENGTH is NULL, as it is for numeric
					// and date columns.
					final int columnSize      = selectCursor.getInt(4);
					final String columnNull   = selectCursor.getString(5).toUpperCase();

					String columnTypeLogical = columnType;

					// Only INT is renamed outright; TEXT and MEDIUMTEXT take the type the
					// registered schema declares for the same table and column, or LONG VARCHAR /
					// CLOB when either is absent there. Example: R_NOTE.BODY stored as MEDIUMTEXT
					// but registered as VARCHAR becomes a Column with logical type VARCHAR and
					// physical type MEDIUMTEXT.
					if ("INT".equals(columnType))
						columnTypeLogical = "INTEGER";
					else if ("TEXT".equals(columnType) || "MEDIUMTEXT".equals(columnType) ) {

						final DatabaseSchema dbSchema = SchemaRegistry.getInstance().getSchema();
						final TableDefinition tableMirror = dbSchema.getTable(columnTable);

						if (tableMirror == null)
							columnTypeLogical = "LONG VARCHAR / CLOB";
						else {

							final Column columnMirror = tableMirror.getColumn(columnName);

							if (columnMirror == null)
								columnTypeLogical = "LONG VARCHAR / CLOB";
							else
								columnTypeLogical = columnMirror.getType();
						}
					}

					// Length-less logical types get -1 in place of the reported size, so the type
					// chosen above decides whether the MySQL length is kept.
					final int columnLength = MySqlSchemaReader.this.isLengthless(columnTypeLogical) ? -1 : columnSize;

					final Column column = new Column(columnName, columnTypeLogical, columnType, columnLength, "YES".equals(columnNull));

					if ("VARCHAR".equals(columnTypeLogical) && "NVARCHAR".equals(columnType))
						column.setSupportUnicode(true);

					tableDef.addColumn(column);
				}
			}
		}
		catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected final void loadConstraints() {

		Constraint constraint = null;
		String constraintTable = null;
		String constraintName = null;

		final StringBuilder selectSql = new StringBuilder();

		selectSql.append("SELECT C.TABLE_NAME,");
		selectSql.append("       C.CONSTRAINT_NAME,");
		selectSql.append("       C.CONSTRAINT_TYPE,");
		selectSql.append("       U.COLUMN_NAME");
		selectSql.append("  FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C");
		selectSql.append("  JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE U");
		selectSql.append("    ON C.TABLE_NAME = U.TABLE_NAME");
		selectSql.append("   AND C.CONSTRAINT_NAME = U.CONSTRAINT_NAME");
		selectSql.append(" WHERE 1 = 1");
		selectSql.append("   AND C.TABLE_SCHEMA = database()");
		selectSql.append("   AND U.TABLE_SCHEMA = database()");
		selectSql.append("   AND C.TABLE_NAME LIKE 'R_%'");
		// Ordering by table, constraint and ORDINAL_POSITION keeps each constraint's rows
		// consecutive and its key columns in key order, which the grouping below depends on.
		selectSql.append(" ORDER BY C.TABLE_NAME, C.CONSTRAINT_NAME, U.ORDINAL_POSITION");

		try (final Statement selectStmt = connection.createStatement()) {

			selectStmt.setFetchSize(ModelQueries.FETCH_SIZE);

			try (final ResultSet selectCursor = selectStmt.executeQuery(selectSql.toString())) {

				while (selectCursor.next()) {

					final TableDefinition tableDef = this.getOrCreateTable(selectCursor.getString(1).toUpperCase());

					if (tableDef == null)
						continue;

					final String constraintType = selectCursor.getString(3).toUpperCase();
					Constraint.Type constraintEnum = null;

					// Only primary keys get a type; other constraints, such as UNIQUE or FOREIGN
					// KEY, are stored with a null type.
					if ("PRIMARY KEY".equals(constraintType))
						constraintEnum = Constraint.Type.PK;

					final String rowTable = selectCursor.getString(1);
					final String rowName = selectCursor.getString(2);

					// A new Constraint starts whenever the table or constraint name differs from
					// the previous kept row, compared in the database's own spelling; a two-column
					// key thus yields one Constraint holding both columns.
					if (constraint == null || !rowTable.equals(constraintTable) || !rowName.equals(constraintName)) {
						constraint = new Constraint(rowName.toUpperCase(), constraintEnum);
						constraintTable = rowTable;
						constraintName = rowName;
						tableDef.addConstraint(constraint);
					}

					constraint.addColumn(MySqlSchemaReader.this.findColumn(tableDef, selectCursor.getString(4).toUpperCase()));
				}
			}
		}
		catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected final void loadIndexes() {

		IndexDefinition indexDef = null;
		String indexTable = null;
		String indexName = null;

		final StringBuilder selectSql = new StringBuilder();

		selectSql.append("SELECT TABLE_NAME,");
		selectSql.append("       INDEX_NAME,");
		selectSql.append("       COLUMN_NAME");
		selectSql.append("  FROM INFORMATION_SCHEMA.STATISTICS");
		// NON_UNIQUE = 1 leaves out unique indexes, including the one behind the primary key,
		// which loadConstraints reads as a constraint instead.
		selectSql.append(" WHERE NON_UNIQUE = 1");
		selectSql.append("   AND TABLE_SCHEMA = database()");
		selectSql.append("   AND TABLE_NAME LIKE 'R_%'");
		selectSql.append(" ORDER BY TABLE_NAME, INDEX_NAME, SEQ_IN_INDEX");

		try (final Statement selectStmt = connection.createStatement()) {

			selectStmt.setFetchSize(ModelQueries.FETCH_SIZE);

			try (final ResultSet selectCursor = selectStmt.executeQuery(selectSql.toString())) {

				while (selectCursor.next()) {

					final TableDefinition tableDef = this.getOrCreateTable(selectCursor.getString(1).toUpperCase());

					if (tableDef == null)
						continue;

					// Rows of one index arrive together, so its columns share one IndexDefinition.
					final String rowTable = selectCursor.getString(1);
					final String rowName = selectCursor.getString(2);

					// A change of table or index name starts a new IndexDefinition and attaches it
					// to the table at once.
					if (indexDef == null || !rowTable.equals(indexTable) || !rowName.equals(indexName)) {
						indexDef = new IndexDefinition(rowName.toUpperCase());
						indexTable = rowTable;
						indexName = rowName;
						tableDef.addIndex(indexDef);
					}

					indexDef.addColumn(MySqlSchemaReader.this.findColumn(tableDef, selectCursor.getString(3).toUpperCase()));
				}
			}
		}
		catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
