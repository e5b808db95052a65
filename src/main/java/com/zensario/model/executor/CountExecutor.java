/*
 * Counts rows in a model's table, optionally filtered by a Condition. buildStatement produces
 * "SELECT COUNT(*) FROM" with the table and the condition. count binds that statement's
 * parameters, runs it and reads the first column. The table name is kept in its own tableName2
 * field rather than the inherited tableName.
 */
package com.zensario.model.executor;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.util.AppUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public final class CountExecutor extends AbstractModelExecutor {
    
    private final String tableName2;
    private final Condition condition;

    public CountExecutor(Class<? extends Model> modelClass) {
        this(modelClass, null);
    }

    public CountExecutor(Class<? extends Model> modelClass, Condition condition) {
        this.tableName2 = AppUtils.columnNamer.getBaseName(modelClass);
        this.condition = condition;
    }

    public final int count() {
        Connection connection = null;
        // Built before the try so finally can log it even when getting the connection or running
        // the query fails.
        final StatementBuilder statementBuilder = buildStatement();
        try {
            connection = ConnectionPool.acquireConnection();
            try (PreparedStatement statement = connection.prepareStatement(statementBuilder.getSql())) {
                SqlFactory.bindParams(statement, statementBuilder);
                try (ResultSet resultSet = statement.executeQuery()) {
                    int count = 0;
                    // With no result row the count stays 0.
                    if (resultSet.next()) {
                        count = resultSet.getInt(1);
                    }
                    return count;
                }
            }
        }
        catch (Exception e) {
            // Any failure, including binding, is rethrown unchecked after finally has logged the
            // statement and released the connection.
            throw new RuntimeException(e);
        }
        finally {
            if (ConnectionPool.isMonitorActive()) {
                ConnectionPool.logSql("CounterFinder#find", statementBuilder);
            }
            ConnectionPool.releaseConnection(connection);
        }
    }

    @Override
    protected final StatementBuilder buildStatement() {
        StatementBuilder builder = new StatementBuilder();
        builder.append("SELECT COUNT(*) FROM");
        builder.append(tableName2);
        // The one-argument constructor passes a null condition here.
        builder.appendCondition(condition);
        return builder;
    }
}
