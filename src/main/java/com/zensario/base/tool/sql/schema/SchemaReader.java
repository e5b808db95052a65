/*
 * Base for database-specific loaders that build table definitions from a live connection, plus a
 * factory that picks the loader by database type. readTables stores the connection and calls the
 * subclass hooks, columns first. Constraints and indexes follow, in an order that flips on H2.
 * Subclasses register tables through getOrCreateTable in a TreeMap, so results come back sorted by
 * table name. That same map is returned each time and keeps growing if one instance reads twice.
 */
package com.zensario.base.tool.sql.schema;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.DatabaseType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Abstract base class and factory for implementations.
 *
 */
public abstract class SchemaReader {

    public static SchemaReader forDatabase(final DatabaseType pDbType) {

        SchemaReader loader;
        if (DatabaseType.ORACLE == pDbType) {
            loader = new OracleSchemaReader();
        } else if (DatabaseType.MS_SQL == pDbType) {
            loader = new SqlServerSchemaReader();
        } else if (DatabaseType.MY_SQL == pDbType) {
            loader = new MySqlSchemaReader();
        } else if (DatabaseType.H2 == pDbType) {
            loader = new InformationSchemaLoader();
        } else {
            loader = new DerbySchemaLoader();
        }

        return loader;
    }

    private final Map<String, TableDefinition> tables;

    protected Connection connection;

    public SchemaReader() {
        this.tables = new TreeMap<>();
    }

    public final Map<String, TableDefinition> fetchTables() {

        // try-with-resources closes the pooled connection once reading ends or fails.
        try (Connection conn = ConnectionPool.acquireConnection()) {
            return readTables(conn);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public final Map<String, TableDefinition> readTables(final Connection pConnection) {

        this.connection = pConnection;
        loadColumns();
        // The order is chosen from the pool's configured type, not from this reader's class.
        if (DatabaseType.H2 == ConnectionPool.getDatabaseType()) {
            loadIndexes();
            loadConstraints();
        } else {
            loadConstraints();
            loadIndexes();
        }
        return tables;
    }

    protected abstract void loadColumns();

    protected abstract void loadConstraints();

    protected abstract void loadIndexes();

    /**
     * Never returns null: an unknown name creates and registers an empty table.
     */
    protected TableDefinition getOrCreateTable(final String pTableName) {

        TableDefinition table = tables.get(pTableName);

        if (table == null) {
            table = new TableDefinition(pTableName);
            tables.put(pTableName, table);
        }

        return table;
    }

    /**
     * True only for the normalized names the loaders give to types without a length; loaders then
     * set the column length to -1.
     */
    protected static boolean isLengthless(final String pType) {

        boolean lengthless = false;
        if ("CLOB".equals(pType)) {
            lengthless = true;
        } else if ("INTEGER".equals(pType)) {
            lengthless = true;
        } else if ("BIGINT".equals(pType)) {
            lengthless = true;
        } else if ("TIMESTAMP".equals(pType)) {
            lengthless = true;
        } else if ("LONG VARCHAR / CLOB".equals(pType)) {
            lengthless = true;
        }

        return lengthless;
    }

    /**
     * Linear search by exact name that returns null when the name is absent; a null name throws
     * NullPointerException.
     */
    protected static Column findColumn(final TableDefinition pTableDef, final String pColumnName) {

        Column column = null;
        for (Column tmpCol : pTableDef.getColumns()) {

            if (pColumnName.equals(tmpCol.getName())) {
                column = tmpCol;
                break;
            }
        }
        return column;
    }
}
