/*
 * Reads the columns, constraints and non-unique indexes of the connected user's tables from
 * Oracle's USER_* dictionary views. Each load method runs one query on the connection set by
 * SchemaReader.readTables and uses the shared fetch size. It files every row under the table
 * returned by getOrCreateTable. loadColumns has to run first, because constraints and indexes look
 * up their Column objects by name through findColumn. SQL errors are rethrown as RuntimeException.
 */
package com.zensario.base.tool.sql.schema;

import com.zensario.model.ModelQueries;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Loader implementation for ORACLE.
 *
 */
public final class OracleSchemaReader extends SchemaReader {

    @Override
    protected final void loadColumns() {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT TABLE_NAME,");
        builder.append("       COLUMN_NAME,");
        builder.append("       DATA_TYPE,");
        builder.append("       CHAR_LENGTH,");
        builder.append("       DATA_PRECISION,");
        builder.append("       NULLABLE,");
        builder.append("       DATA_SCALE");
        builder.append("  FROM USER_TAB_COLUMNS");
        // WHERE 1 = 1 lets every condition be appended as an AND clause; the IN filter keeps
        // columns of tables and leaves out those of views.
        builder.append(" WHERE 1 = 1");
        builder.append("   AND TABLE_NAME IN (SELECT TABLE_NAME FROM USER_TABLES)");
        // Ordering by COLUMN_ID adds each table's columns in their defined order.
        builder.append(" ORDER BY TABLE_NAME, COLUMN_ID");

        try (Statement toDao = connection.createStatement()) {

            toDao.setFetchSize(ModelQueries.FETCH_SIZE);

            try (ResultSet resultSet = toDao.executeQuery(builder.toString())) {

                while (resultSet.next()) {

                    TableDefinition table = getOrCreateTable(resultSet.getString(1));

                    String colName = resultSet.getString(2);
                    String colType = resultSet.getString(3);
                    // getInt yields 0 for SQL NULL, which is why a zero CHAR_LENGTH is treated
                    // below as no length.
                    int charLength = resultSet.getInt(4);
                    int precision = resultSet.getInt(5);
                    String nullable = resultSet.getString(6);
                    int scale = resultSet.getInt(7);

                    // Length is the precision for NUMBER, the character length for other types
                    // that report one, and -1 otherwise; for example VARCHAR2 with CHAR_LENGTH 255
                    // gives 255.
                    int length = -1;
                    if ("NUMBER".equals(colType)) {
                        length = precision;
                    } else if (charLength != 0) {
                        length = charLength;
                    }

                    String sqlType = colType;
                    if ("NUMBER".equals(colType)) {
                        // sqlType keeps the raw Oracle name, and for NUMBER adds precision and
                        // scale: precision 12 with scale 2 gives NUMBER(12,2), while scale 0 gives
                        // NUMBER(12).
                        sqlType += "(" + length + (scale != 0 ? "," + scale : "") + ")";
                    }

                    // type maps Oracle names onto the common names the loaders share. VARCHAR2 and
                    // NVARCHAR2 both become VARCHAR. A NUMBER with scale 0 becomes INTEGER at
                    // precision 10 and BIGINT at 19; every other NUMBER keeps its name.
                    String type = colType;
                    if ("VARCHAR2".equals(colType)) {
                        type = "VARCHAR";
                    } else if ("NVARCHAR2".equals(colType)) {
                        type = "VARCHAR";
                    } else if ("TIMESTAMP(6)".equals(colType)) {
                        type = "TIMESTAMP";
                    } else if ("NUMBER".equals(colType) && scale == 0) {
                        if (length == 10) {
                            type = "INTEGER";
                        } else if (length == 19) {
                            type = "BIGINT";
                        }
                    } else if ("NCLOB".equals(colType)) {
                        type = "LONG VARCHAR / CLOB";
                    }

                    // Lengthless normalized types drop their length, so NUMBER(10) ends up as
                    // INTEGER with length -1.
                    if (isLengthless(type)) {
                        length = -1;
                    }

                    Column column = new Column(colName, type, sqlType, length, "Y".equals(nullable));
                    // sqlType still holds the raw name here, so only NVARCHAR2 columns are marked
                    // as supporting Unicode.
                    if ("VARCHAR".equals(type)) {
                        if ("NVARCHAR2".equals(sqlType)) {
                            column.setSupportUnicode(true);
                        }
                    }

                    table.addColumn(column);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected final void loadConstraints() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT A.TABLE_NAME,");
        query.append("       A.CONSTRAINT_NAME,");
        query.append("       A.CONSTRAINT_TYPE,");
        query.append("       C.COLUMN_NAME");
        query.append("  FROM USER_CONSTRAINTS A ");
        query.append("  JOIN USER_TABLES B ");
        query.append("    ON A.TABLE_NAME = B.TABLE_NAME");
        query.append("  JOIN USER_CONS_COLUMNS C ");
        query.append("    ON A.CONSTRAINT_NAME = C.CONSTRAINT_NAME");
        query.append(" WHERE 1 = 1");
        // Ordering by constraint name and then POSITION keeps each constraint's rows together and
        // its columns in key order.
        query.append(" ORDER BY C.TABLE_NAME, A.CONSTRAINT_NAME, C.POSITION");

        try (Statement toDao = connection.createStatement()) {

            toDao.setFetchSize(ModelQueries.FETCH_SIZE);

            try (ResultSet resultSet = toDao.executeQuery(query.toString())) {

                Constraint constraint = null;
                String constraintName = null;

                while (resultSet.next()) {

                    TableDefinition table = getOrCreateTable(resultSet.getString(1));

                    if (table == null) {
                        continue;
                    }

                    String type = resultSet.getString(3);

                    // Check constraints (type C) are skipped. Only P rows get Constraint.Type.PK;
                    // every other kind keeps a null type.
                    if ("C".equals(type)) {
                        continue;
                    }

                    Constraint.Type ctype = null;
                    if ("P".equals(type)) {
                        ctype = Constraint.Type.PK;
                    }

                    // Rows of one constraint arrive together, so its columns share one Constraint.
                    if (constraint == null || !resultSet.getString(2).equals(constraintName)) {
                        constraintName = resultSet.getString(2);
                        constraint = new Constraint(constraintName, ctype);
                        table.addConstraint(constraint);
                    }
                    // findColumn returns null when no loaded column has that name, and that null
                    // is added to the constraint as is.
                    Column column = findColumn(table, resultSet.getString(4));
                    constraint.addColumn(column);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected final void loadIndexes() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT A.TABLE_NAME,");
        query.append("       A.INDEX_NAME,");
        query.append("       C.COLUMN_NAME");
        query.append("  FROM USER_INDEXES A");
        query.append("  JOIN USER_TABLES B");
        query.append("    ON A.TABLE_NAME = B.TABLE_NAME");
        query.append("  JOIN USER_IND_COLUMNS C");
        query.append("    ON A.INDEX_NAME = C.INDEX_NAME");
        query.append(" WHERE 1 = 1");

        // Only non-unique indexes are read, so unique indexes never become IndexDefinitions here.
        query.append("   AND A.UNIQUENESS = 'NONUNIQUE'");
        query.append(" ORDER BY A.TABLE_NAME, A.INDEX_NAME, C.COLUMN_POSITION");

        try (Statement toDao = connection.createStatement()) {

            toDao.setFetchSize(ModelQueries.FETCH_SIZE);

            try (ResultSet resultSet = toDao.executeQuery(query.toString())) {

                IndexDefinition indx = null;

                while (resultSet.next()) {

                    TableDefinition table = getOrCreateTable(resultSet.getString(1));

                    if (table == null) {
                        continue;
                    }

                    // Rows of one index arrive together, so its columns share one IndexDefinition.
                    if (indx == null || !indx.getName().equals(resultSet.getString(2))) {
                        indx = new IndexDefinition(resultSet.getString(2));
                        table.addIndex(indx);
                    }
                    Column column = findColumn(table, resultSet.getString(3));
                    indx.addColumn(column);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
