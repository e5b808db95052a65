/*
 * Reads table structure from the standard INFORMATION_SCHEMA views into SchemaReader's table
 * definitions, keeping only tables whose names start with R_. Column types are normalised to short
 * names and sizes. Constraints take their columns from indexes already recorded on the table, so
 * loadIndexes has to run before loadConstraints for those columns to appear, and index columns are
 * built from names alone. Each method rethrows SQLException as a RuntimeException.
 */
package com.zensario.base.tool.sql.schema;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.zensario.model.ModelQueries;

/**
 * Loads the database schema structure from the standard INFORMATION_SCHEMA views.
 */
public final class InformationSchemaLoader extends SchemaReader {

    @Override
    protected final void loadColumns() {

        final StringBuilder query = new StringBuilder();
        // The aliases match the Derby catalog column names; the values are still read by position
        // below.
        query.append("SELECT TABLE_NAME AS TABLENAME,");
        query.append("       COLUMN_NAME AS COLUMNNAME,");
        query.append("       DATA_TYPE AS COLUMNDATATYPE,");
        query.append("       CHARACTER_MAXIMUM_LENGTH AS LENGTH,");
        query.append("       IS_NULLABLE AS IS_NULLABLE");
        query.append("  FROM INFORMATION_SCHEMA.COLUMNS");
        query.append(" WHERE 1 = 1");
        // ORDINAL_POSITION keeps each table's columns in definition order.
        query.append(" ORDER BY TABLE_NAME, ORDINAL_POSITION");

        try (final Statement st = connection.createStatement()) {

            st.setFetchSize(ModelQueries.FETCH_SIZE);

            try (final ResultSet rs = st.executeQuery(query.toString())) {

                while (rs.next()) {

                    final String tablename = rs.getString(1);

                    // Only tables prefixed with "R_" are loaded.
                    if (!tablename.startsWith("R_")) {
                        continue;
                    }

                    // Each method here filters on R_ before calling getOrCreateTable, so other
                    // tables get no definition from this loader.
                    final TableDefinition table = getOrCreateTable(tablename);

                    final String name = rs.getString(2);
                    final String dataType = rs.getString(3);
                    // getLong returns 0 for a NULL length, which the size logic below treats as no
                    // size.
                    final long length = rs.getLong(4);
                    final boolean nullable = rs.getBoolean(5);

                    // Map the long type names to their short forms.
                    String type;
                    switch (dataType) {
                        case "CHARACTER VARYING":
                            type = "VARCHAR";
                            break;
                        case "TIMESTAMP WITH TIME ZONE":
                            type = "TIMESTAMP";
                            break;
                        case "CHARACTER LARGE OBJECT":
                            type = "CLOB";
                            break;
                        // Any type not listed, such as INTEGER, passes through unchanged.
                        default:
                            type = dataType;
                            break;
                    }

                    // CLOBs and columns without a length get no size.
                    int size;
                    if ("CLOB".equals(type)) {
                        size = -1;
                    } else if (length == 0) {
                        size = -1;
                    } else {
                        // E.g. CHARACTER VARYING with length 255 becomes VARCHAR of size 255.
                        size = (int) length;
                    }

                    // A VARCHAR of exactly 32700 characters is reported as LONG VARCHAR and keeps
                    // its size, e.g. CHARACTER VARYING(32700) becomes LONG VARCHAR of size 32700.
                    if (size == 32700 && "VARCHAR".equals(type)) {
                        type = "LONG VARCHAR";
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

        final StringBuilder query = new StringBuilder();
        query.append("SELECT TABLE_NAME,");
        query.append("       CONSTRAINT_NAME,");
        query.append("       CONSTRAINT_TYPE,");
        query.append("       INDEX_NAME");
        query.append("  FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS");
        query.append(" WHERE 1 = 1");
        query.append(" ORDER BY TABLE_NAME");

        try (final Statement st = connection.createStatement()) {

            st.setFetchSize(ModelQueries.FETCH_SIZE);

            try (final ResultSet rs = st.executeQuery(query.toString())) {

                while (rs.next()) {

                    // Only tables prefixed with "R_" are loaded.
                    if (!rs.getString(1).startsWith("R_")) {
                        continue;
                    }

                    final TableDefinition table = getOrCreateTable(rs.getString(1));

                    if (table != null) {

                        Constraint.Type type = null;
                        // Only PRIMARY KEY maps to a type; every other constraint type gets null.
                        if ("PRIMARY KEY".equals(rs.getString(3))) {
                            type = Constraint.Type.PK;
                        }

                        final Constraint constraint = new Constraint(rs.getString(2), type);

                        // The constraint takes its columns from the index backing it.
                        final IndexDefinition index = table.getIndex(rs.getString(4));
                        // When no index is found, the constraint is still added, with no columns.
                        if (index != null) {
                            index.getColumns().forEach(constraint::addColumn);
                        }
                        table.addConstraint(constraint);
                    }
                }
            }
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    protected final void loadIndexes() {

        final StringBuilder query = new StringBuilder();
        query.append("SELECT TABLE_NAME,");
        query.append("       INDEX_NAME,");
        query.append("       COLUMN_NAME");
        query.append("  FROM INFORMATION_SCHEMA.INDEX_COLUMNS");
        // Rows are ordered by table, index and ordinal position so each index's columns are added
        // in key order.
        query.append(" ORDER BY TABLE_NAME, INDEX_NAME, ORDINAL_POSITION");

        try (final Statement st = connection.createStatement()) {

            st.setFetchSize(ModelQueries.FETCH_SIZE);

            try (final ResultSet rs = st.executeQuery(query.toString())) {

                while (rs.next()) {

                    // Only tables prefixed with "R_" are loaded.
                    if (!rs.getString(1).startsWith("R_")) {
                        continue;
                    }

                    final TableDefinition table = getOrCreateTable(rs.getString(1));
                    if (table != null) {
                        final String indexName = rs.getString(2);
                        // One row arrives per index column, so the first row for a name creates
                        // and registers the index and later rows append to it.
                        IndexDefinition index = table.getIndex(indexName);
                        if (index == null) {
                            index = new IndexDefinition(indexName);
                            table.addIndex(index);
                        }
                        // Index columns are new Column objects built from the name alone rather
                        // than looked up in the table's loaded columns; isDifferentFrom compares
                        // only names.
                        final Column column = new Column(rs.getString(3), null);
                        index.addColumn(column);
                    }
                }
            }
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
