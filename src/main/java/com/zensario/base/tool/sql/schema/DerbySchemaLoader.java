/*
 * Reads table structure from Derby's SYS catalog tables into the table definitions held by
 * SchemaReader, one query per kind of object. Columns come from SYSCOLUMNS in column-number order,
 * and constraints and indexes then look up their columns by 1-based position in each table's
 * column list, so they need the columns loaded first. Each method streams its result set with the
 * shared fetch size and rethrows any SQLException as a RuntimeException.
 */
package com.zensario.base.tool.sql.schema;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.derby.catalog.IndexDescriptor;

import com.zensario.model.ModelQueries;

/**
 * Loads the database schema structure for the Apache Derby database management system.
 */
public final class DerbySchemaLoader extends SchemaReader {

    @Override
    protected final void loadColumns() {
        // Joins each table to its columns; ordering by COLUMNNUMBER gives the column order that
        // the position lookups in the other two methods depend on.
        final StringBuilder query = new StringBuilder();
        query.append("SELECT TABLENAME,");
        query.append("       COLUMNNAME,");
        query.append("       COLUMNDATATYPE");
        query.append("  FROM SYS.SYSTABLES T");
        query.append("  JOIN SYS.SYSCOLUMNS C");
        query.append("    ON T.TABLEID = C.REFERENCEID");
        query.append(" WHERE 1 = 1");
        query.append(" ORDER BY TABLENAME, COLUMNNUMBER");

        try (final Statement st = connection.createStatement()) {

            st.setFetchSize(ModelQueries.FETCH_SIZE);

            try (final ResultSet rs = st.executeQuery(query.toString())) {

                while (rs.next()) {

                    final TableDefinition table = getOrCreateTable(rs.getString(1));
                    final String name = rs.getString(2);
                    String type = rs.getString(3);
                    // t keeps the full type text, such as "VARCHAR(50) NOT NULL", because type is
                    // cut down below while size and nullability still read the original.
                    final String t = type;
                    int size = -1;
                    int pos;

                    // A parenthesised type yields its base name and the first number inside, e.g.
                    // "DECIMAL(10,2) NOT NULL" gives DECIMAL with size 10; the scale is dropped.
                    if ((pos = type.indexOf('(')) != -1) {
                        type = type.substring(0, pos);
                        final int end = t.indexOf(')');
                        size = new Integer(t.substring(pos + 1, end).split(",")[0]);
                    } else if (type.startsWith(Column.LONG_VARCHAR)) {
                        type = Column.LONG_VARCHAR;
                    } else if ((pos = type.indexOf(' ')) != -1) {
                        type = type.substring(0, pos);
                    }

                    // A CLOB never carries a size, even when its type text listed a length.
                    if ("CLOB".equals(type)) {
                        size = -1;
                    }

                    boolean nullable = true;
                    // Nullability is read from the original text; a type without "NOT NULL" counts
                    // as nullable.
                    if (t.contains("NOT NULL")) {
                        nullable = false;
                    }

                    final Column column = new Column(
                            name,
                            type,
                            size,
                            nullable);

                    table.addColumn(column);
                }
            }
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    protected final void loadConstraints() {
        // Joins each constraint to its key and the conglomerate behind it, so DESCRIPTOR gives the
        // key's column positions.
        final StringBuilder query = new StringBuilder();
        query.append("SELECT TABLENAME,");
        query.append("       CONSTRAINTNAME,");
        query.append("       TYPE,");
        query.append("       DESCRIPTOR");
        query.append("  FROM SYS.SYSTABLES T");
        query.append("  JOIN SYS.SYSCONSTRAINTS C");
        query.append("    ON T.TABLEID = C.TABLEID");
        query.append("  JOIN SYS.SYSKEYS K");
        query.append("    ON C.CONSTRAINTID = K.CONSTRAINTID");
        query.append("  JOIN SYS.SYSCONGLOMERATES S");
        query.append("    ON K.CONGLOMERATEID = S.CONGLOMERATEID");
        query.append(" WHERE 1 = 1");
        query.append(" ORDER BY TABLENAME");

        try (final Statement st = connection.createStatement()) {

            st.setFetchSize(ModelQueries.FETCH_SIZE);

            try (final ResultSet rs = st.executeQuery(query.toString())) {

                while (rs.next()) {

                    final TableDefinition table = getOrCreateTable(rs.getString(1));

                    if (table != null) {
                        Constraint.Type type = null;
                        // Only Derby's 'P' type is mapped to a primary key; every other constraint
                        // kind gets a null type.
                        if ("P".equals(rs.getString(3))) {
                            type = Constraint.Type.PK;
                        }
                        final Constraint constraint = new Constraint(rs.getString(2), type);

                        int columnNumbers[];
                        // The conglomerate descriptor is read as a Derby IndexDescriptor, whose
                        // baseColumnPositions are 1-based column numbers.
                        final IndexDescriptor index = (IndexDescriptor) rs.getObject(4);
                        columnNumbers = index.baseColumnPositions();

                        if (columnNumbers != null) {
                            for (int p = 0; p < columnNumbers.length; p++) {
                                // Subtracting 1 turns the 1-based position into an index into the
                                // table's ordered column list, e.g. position 3 takes the third
                                // column loaded.
                                final Column column = table.getColumns().get(columnNumbers[p] - 1);
                                constraint.addColumn(column);
                            }
                        }
                        table.addConstraint(constraint);
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    protected final void loadIndexes() {
        final StringBuilder query = new StringBuilder();
        query.append("SELECT TABLENAME,");
        query.append("       CONGLOMERATENAME,");
        query.append("       DESCRIPTOR");
        query.append("  FROM SYS.SYSTABLES T");
        query.append("  JOIN SYS.SYSCONGLOMERATES C");
        query.append("    ON T.TABLEID = C.TABLEID");
        query.append(" WHERE 1 = 1");
        // Keeps index conglomerates whose names do not start with SQL, plus those starting with
        // SQLS; for example SQL0001 is left out while SQLS_IDX and IDX_A are kept.
        query.append("   AND (CONGLOMERATENAME NOT LIKE 'SQL%' OR CONGLOMERATENAME LIKE 'SQLS%')");
        query.append("   AND ISINDEX = 'true'");
        query.append(" ORDER BY TABLENAME, CONGLOMERATENUMBER");

        try (final Statement st = connection.createStatement()) {

            st.setFetchSize(ModelQueries.FETCH_SIZE);

            try (final ResultSet rs = st.executeQuery(query.toString())) {

                while (rs.next()) {

                    final TableDefinition table = getOrCreateTable(rs.getString(1));

                    if (table != null) {
                        // Column positions are resolved the same way as in loadConstraints, so
                        // each index shares the Column objects of its table.
                        final IndexDefinition index = new IndexDefinition(rs.getString(2));

                        int[] indexes;
                        final IndexDescriptor columns = (IndexDescriptor) rs.getObject(3);
                        indexes = columns.baseColumnPositions();

                        if (indexes != null) {
                            for (int p = 0; p < indexes.length; p++) {
                                final Column column = table.getColumns().get(indexes[p] - 1);
                                index.addColumn(column);
                            }
                        }
                        table.addIndex(index);
                    }
                }
            }
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
