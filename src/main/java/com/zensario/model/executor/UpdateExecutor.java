/*
 * Runs write statements on a pooled connection that is released in finally, rethrowing failures
 * unchecked. executeUpdate sends literal SQL on a plain Statement and returns the affected row
 * count. execute prepares the options' SQL and binds each named parameter after resolving it
 * against the options' table through SchemaHelper.
 */
package com.zensario.model.executor;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.NullableInt;
import com.zensario.model.SchemaHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.logging.Logger;

public class UpdateExecutor {
    private static final Logger logger = Logger.getLogger(UpdateExecutor.class.getName());

    public static int executeUpdate(String sql) {
        Connection connection = null;
        try {
            connection = ConnectionPool.acquireConnection();
            try (Statement statement = connection.createStatement()) {
                return statement.executeUpdate(sql);
            }
        }
        catch (SQLException e) {
            // The failing SQL text is logged at info level before the exception is rethrown.
            logger.info("The execution of the sql is failed : " + sql);
            throw new RuntimeException(e);
        }
        finally {
            ConnectionPool.releaseConnection(connection);
        }
    }

    public static void execute(QueryOptions options) {
        Connection connection = null;
        try {
            connection = ConnectionPool.acquireConnection();
            try (PreparedStatement statement = connection.prepareStatement(options.getSql())) {
                int i = 0;
                // The table name used to resolve parameter values comes from the tableName field as
                // ProcedureCallExecutor fills it in.
                String tableName = options.getTableName();
                Map<String, String> parameters = options.getParameters();
                // Placeholder positions follow the map's key iteration order: the first key binds
                // index 1, the second index 2, and so on.
                for (String column : parameters.keySet()) {
                    i++;
                    Object parameter = parameters.get(column);
                    Object param = SchemaHelper.resolveValue(tableName, column, parameter);
                    // A NullableInt result binds SQL NULL with its value as the JDBC type code;
                    // any other value goes through setObject.
                    if (param instanceof NullableInt n) {
                        statement.setNull(i, n.getValue());
                    } else {
                        statement.setObject(i, param);
                    }
                }
                statement.executeUpdate();
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            // Logging sits in finally, so the options are logged whether or not the update
            // succeeded.
            if (ConnectionPool.isMonitorActive()) {
                ConnectionPool.logSql("Executors#execute", options);
            }
            ConnectionPool.releaseConnection(connection);
        }
    }
}
