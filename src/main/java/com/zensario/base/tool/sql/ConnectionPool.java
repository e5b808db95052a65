/*
 * Picks one connection provider when the class loads, then opens connections through it, sets
 * their isolation by database type and may wrap them for monitoring. acquireConnection hands back
 * the request's transaction connection while one is active and otherwise opens a new one.
 * releaseConnection closes only outside a transaction, first undoing the isolation and autocommit
 * changes. The SQL connection monitor counter rises on each open and falls on each closing
 * release. The remaining helpers report the database type and pass SQL text to SqlMonitor.
 */
package com.zensario.base.tool.sql;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.monitor.MonitorType;
import com.zensario.base.tool.monitor.Monitoring;
import com.zensario.model.executor.QueryOptions;
import com.zensario.model.executor.StatementBuilder;
import com.zensario.util.AppUtils;
import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public final class ConnectionPool {

    private static ConnectionProvider connectionFactory;
    private static boolean monitorActive;

    public static final boolean wrapConnections;

    static {
        // Tomcat deployment wins over the H2 property; with neither, Derby is used.
        if (AppUtils.isTomcatDeployment())
            connectionFactory = new DataSourceConnectionProvider();
        else if ("H2".equals(System.getProperty("3rabbitz.database")))
            connectionFactory = new H2ConnectionProvider();
        else
            connectionFactory = new DerbyConnectionProvider();

        // Only the exact string "true" turns wrapping on; a missing property leaves it off.
        wrapConnections = "true".equals(System.getProperty("3rabbitz.wrap_sql_con"));
    }

    @SneakyThrows
    public static Connection openConnection() {
        Monitoring.increment(MonitorType.SQL_CONNECTION);

        Connection connection = connectionFactory.getConnection();

        //set connection isolation (snapshot for MS SQL, configured level otherwise)
        if (AppUtils.supportsTransactionIsolation()) {
            DatabaseType type = getDatabaseType();

            // Oracle connections keep their driver isolation.
            if (type != DatabaseType.ORACLE) {
                if (type == DatabaseType.MS_SQL)
                    connection.setTransactionIsolation(4096); // SQL Server snapshot isolation
                else {
                    // -1 means no level is configured, so the driver default is left in place.
                    int isolation = RequestContext.getIsolation();

                    if (isolation != -1)
                        connection.setTransactionIsolation(isolation);
                }
            }
        }

        return wrapConnections ? new MonitoredConnection(connection) : connection;
    }

    /**
     * Inside an active transaction every caller shares its connection, so releasing it must go
     * through releaseConnection, which leaves it open.
     */
    public static Connection acquireConnection() {
        SqlTransaction tran = RequestContext.getTransaction();

        if (tran != null && tran.getStatus().equals(TransactionStatus.TRANSACTION))
            return RequestContext.getTransaction().getConnection();
        else
            return openConnection();
    }

    /**
     * Initializes the DataSource connection provider.
     * Has no effect for non-DataSource connection providers.
     */
    public static void ensureDataSourceInitialized()
            throws SQLException {
        if (connectionFactory instanceof DataSourceConnectionProvider)
            ((DataSourceConnectionProvider) connectionFactory).ensureInitialized();
    }

    /**
     * Releases the specified connection. The connection is only closed when
     * there is no currently active transaction.
     *
     * @param connection the connection to be released
     */
    public static void releaseConnection(Connection connection) {
        if (connection == null)
            return;

        SqlTransaction tran = RequestContext.getTransaction();
        // An active transaction owns its connection; SqlTransaction.end sets NO_TRANSACTION before
        // releasing, so the connection is closed then.
        boolean shouldClose = tran == null || tran.getStatus().equals(TransactionStatus.NO_TRANSACTION);

        try {
            //reset transaction isolation to read committed
            if (shouldClose && AppUtils.supportsTransactionIsolation()) {
                DatabaseType type = getDatabaseType();

                // Resets only where openConnection changed the level: always for MS SQL, and for
                // other non-Oracle types only when an isolation is configured.
                if (type != DatabaseType.ORACLE &&
                        (type == DatabaseType.MS_SQL || RequestContext.getIsolation() != -1))
                    connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            }

            if (shouldClose) {
                // Undoes SqlTransaction.begin's setAutoCommit(false) before the connection is
                // closed.
                if (!connection.getAutoCommit())
                    connection.setAutoCommit(true);

                connection.close();
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            // Runs in finally so the counter falls even when resetting or closing fails.
            if (shouldClose)
                Monitoring.decrement(MonitorType.SQL_CONNECTION);
        }
    }

    public static boolean isInternalDatabase() {
        DatabaseType type = getDatabaseType();

        return type != null && type.isInternal();
    }

    public static boolean isMsSqlOrOracle() {
        DatabaseType type = getDatabaseType();

        return (DatabaseType.MS_SQL == type || DatabaseType.ORACLE == type);
    }

    /**
     * Outside Tomcat the H2 property is checked before the application-wide type.
     */
    public static DatabaseType getDatabaseType() {
        if (AppUtils.isTomcatDeployment())
            return connectionFactory.getDatabaseType();

        if ("H2".equals(System.getProperty("3rabbitz.database")))
            return DatabaseType.H2;
        return AppUtils.databaseType;
    }

    /**
     * Only ORACLE is matched case-insensitively; the others need the exact product text. For
     * example "Microsoft SQL Server" gives MS_SQL, while an unmatched name such as "PostgreSQL"
     * gives DERBY. The major version is stored on the returned constant itself, so every holder of
     * that constant sees it.
     */
    public static DatabaseType detectDatabaseType(Connection connection) {
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            String name = metaData.getDatabaseProductName();

            DatabaseType type;
            if (name.toUpperCase().contains(DatabaseType.ORACLE.toString()))
                type = DatabaseType.ORACLE;
            else if (name.contains("Microsoft SQL Server"))
                type = DatabaseType.MS_SQL;
            else if (name.contains("MySQL"))
                type = DatabaseType.MY_SQL;
            else if (name.contains("H2"))
                type = DatabaseType.H2;
            else
                type = DatabaseType.DERBY;

            type.setVersion(metaData.getDatabaseMajorVersion());

            return type;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }


    public static boolean isMsSql() {
        if (getDatabaseType() == DatabaseType.MS_SQL)
            return true;

        return false;
    }

    /**
     * logSql forwards to SqlMonitor whether or not this flag is set.
     */
    public static boolean isMonitorActive() {
        return monitorActive;
    }

    public static void enableMonitor() {
        monitorActive = true;
    }

    public static void disableMonitor() {
        monitorActive = false;

        SqlMonitor.reset();
    }

    public static void logSql(String sql) {
        SqlMonitor.recordQuery(sql);
    }

    public static void logSql(String sql, StatementBuilder builder) {
        SqlMonitor.recordQuery(sql, builder);
    }

    public static void logSql(String from, QueryOptions options) {
        SqlMonitor.recordQuery(from, options);
    }

    public static void logSql(String sql, String baseName) {
        SqlMonitor.recordQuery(sql, baseName);
    }

    /**
     * Single quotes are removed, not escaped: O'Brien becomes 'OBrien'. A null value returns null,
     * not the SQL literal NULL.
     */
    public static String quoteValue(Object value) {
        if (value == null)
            return null;

        return String.format("'%s'", value.toString().replace("'", ""));
    }

}
