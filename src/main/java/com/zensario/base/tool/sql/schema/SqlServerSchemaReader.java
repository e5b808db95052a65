/*
 * Reads the columns, constraints and nonclustered indexes of a SQL Server database into table
 * definitions, using INFORMATION_SCHEMA for the first two passes and the sys catalog views for
 * indexes. Names are kept exactly as the database returns them, and no prefix or schema filter is
 * applied here, so every returned table goes to the inherited getOrCreateTable. NVARCHAR columns
 * take their logical type from the registered DatabaseSchema. Constraints and indexes are built by
 * grouping consecutive rows that share a table and a name.
 */
package com.zensario.base.tool.sql.schema;

import com.zensario.base.SchemaRegistry;
import com.zensario.model.ModelQueries;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class SqlServerSchemaReader extends SchemaReader {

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
		// With no schema or prefix filter, columns of every table visible in the current database
		// are read, in declared column order.
		selectSql.append(" ORDER BY TABLE_NAME, ORDINAL_POSITION");

		try (final Statement selectStmt = connection.createStatement()) {

			selectStmt.setFetchSize(ModelQueries.FETCH_SIZE);

			try (final ResultSet selectCursor = selectStmt.executeQuery(selectSql.toString())) {

				while (selectCursor.next()) {

					// Unlike the other two passes, tableDef is used without a null check, so this
					// pass needs getOrCreateTable to return a table for every name.
					final TableDefinition tableDef = this.getOrCreateTable(selectCursor.getString(1));

					final String columnTable  = selectCursor.getString(1);
					final String columnName   = selectCursor.getString(2);
					final String columnType   = selectCursor.getString(3).toUpperCase();
					// getInt yields 0 when CHARACTER_MAXIMUM_LENGTH is NULL, as it is for numeric
					// and date columns.
					final int columnSize      = selectCursor.getInt(4);
					final String columnNull   = selectCursor.getString(5);

					String columnTypeLogical = columnType;

					// DATETIME and DATETIME2 both become TIMESTAMP and INT becomes INTEGER;
					// NVARCHAR takes the type the registered schema declares for that table and
					// column, or LONG VARCHAR / CLOB when either is not registered.
					if ("DATETIME".equals(columnType) || "DATETIME2".equals(columnType))
						columnTypeLogical = "TIMESTAMP";
					else if ("INT".equals(columnType))
						columnTypeLogical = "INTEGER";
					else if ("NVARCHAR".equals(columnType)) {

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

					int columnLength = SqlServerSchemaReader.this.isLengthless(columnTypeLogical) ? -1 : columnSize;

					final Column column = new Column(columnName, columnTypeLogical, columnType, columnLength, "YES".equals(columnNull));

					// Example: an NVARCHAR column registered as VARCHAR becomes a Column with
					// logical type VARCHAR, physical type NVARCHAR and Unicode support set.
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

		final StringBuilder selectSql = new StringBuilder();

		selectSql.append("SELECT C.TABLE_NAME,");
		selectSql.append("       C.CONSTRAINT_NAME,");
		selectSql.append("       C.CONSTRAINT_TYPE,");
		selectSql.append("       U.COLUMN_NAME");
		selectSql.append("  FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C");
		// The join matches on constraint name alone, and the ORDER BY has no column position, so a
		// constraint's rows stay adjacent but its columns arrive in no defined order.
		selectSql.append("  JOIN INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE U");
		selectSql.append("    ON C.CONSTRAINT_NAME = U.CONSTRAINT_NAME");
		selectSql.append(" WHERE 1 = 1");
		selectSql.append(" ORDER BY C.TABLE_NAME, C.CONSTRAINT_NAME");

		try (final Statement selectStmt = connection.createStatement()) {

			selectStmt.setFetchSize(ModelQueries.FETCH_SIZE);

			try (final ResultSet selectCursor = selectStmt.executeQuery(selectSql.toString())) {

				Constraint constraint = null;
				String constraintTable = null;
				String constraintName = null;

				while (selectCursor.next()) {

					final String tableName = selectCursor.getString(1);
					final TableDefinition tableDef = this.getOrCreateTable(tableName);

					if (tableDef == null)
						continue;

					final String constraintType = selectCursor.getString(3);
					Constraint.Type constraintEnum = null;

					// Only the exact string PRIMARY KEY gets a type, compared as returned without
					// uppercasing; other constraint types get null.
					if ("PRIMARY KEY".equals(constraintType))
						constraintEnum = Constraint.Type.PK;

					final String rowConstraintName = selectCursor.getString(2);

					// Comparing the table as well as the name keeps equally named constraints on
					// different tables apart.
					if (constraint == null || !tableName.equals(constraintTable) || !rowConstraintName.equals(constraintName)) {
						constraint = new Constraint(rowConstraintName, constraintEnum);
						constraintTable = tableName;
						constraintName = rowConstraintName;
						tableDef.addConstraint(constraint);
					}

					// Each row carries one column; rows of the same constraint are collected into
					// one Constraint.
					constraint.addColumn(SqlServerSchemaReader.this.findColumn(tableDef, selectCursor.getString(4)));
				}
			}
		}
		catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected final void loadIndexes() {

		final StringBuilder selectSql = new StringBuilder();

		selectSql.append("SELECT T.NAME TABLE_NAME,");
		selectSql.append("       I.NAME INDEX_NAME,");
		selectSql.append("       C.NAME COLUMN_NAME");
		selectSql.append("  FROM SYS.TABLES T");
		selectSql.append("  JOIN SYS.INDEXES I");
		selectSql.append("    ON I.OBJECT_ID = T.OBJECT_ID");
		selectSql.append("  JOIN SYS.INDEX_COLUMNS IC");
		selectSql.append("    ON IC.OBJECT_ID = T.OBJECT_ID");
		selectSql.append("  JOIN SYS.COLUMNS C");
		selectSql.append("    ON C.OBJECT_ID  = T.OBJECT_ID");
		selectSql.append("   AND IC.INDEX_ID    = I.INDEX_ID");
		selectSql.append("   AND IC.COLUMN_ID = C.COLUMN_ID");
		selectSql.append(" WHERE 1 = 1");
		selectSql.append(" AND I.TYPE = 2"); // nonclustered index
		// Sorting by index name and then table name keeps each table's rows for one index adjacent
		// even when several tables reuse an index name, and KEY_ORDINAL keeps key columns in key
		// order.
		selectSql.append(" ORDER BY I.NAME,T.NAME,I.INDEX_ID,IC.KEY_ORDINAL");

		try (final Statement selectStmt = connection.createStatement()) {

			selectStmt.setFetchSize(ModelQueries.FETCH_SIZE);

			try (final ResultSet selectCursor = selectStmt.executeQuery(selectSql.toString())) {

				IndexDefinition indexDef = null;
				String indexTable = null;
				String indexName = null;

				while (selectCursor.next()) {

					final String tableName = selectCursor.getString(1);
					final TableDefinition tableDef = this.getOrCreateTable(tableName);

					if (tableDef == null)
						continue;

					// Rows of the same index are collected into one IndexDefinition, so a composite
					// index appears once.
					final String rowIndexName = selectCursor.getString(2);

					if (indexDef == null || !tableName.equals(indexTable) || !rowIndexName.equals(indexName)) {
						indexDef = new IndexDefinition(rowIndexName);
						indexTable = tableName;
						indexName = rowIndexName;
						tableDef.addIndex(indexDef);
					}

					indexDef.addColumn(SqlServerSchemaReader.this.findColumn(tableDef, selectCursor.getString(3)));
				}
			}
		}
		catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
