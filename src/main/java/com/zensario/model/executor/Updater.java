package com.zensario.model.executor;

import com.zensario.base.tool.sql.ConnectionPool;

import java.sql.Connection;

/**
 * Executes UPDATE statements and returns number of affected rows.
 */
public abstract class Updater extends AbstractModelExecutor {
    private int affectedRows;

    /** Executes the UPDATE operation. */
    public final void execute() {
        try {
            Connection connection = null;
            // Built outside the inner try so the finally block can still log it.
            var builder = buildStatement();
            try {
                connection = ConnectionPool.acquireConnection();
                try (var statement = connection.prepareStatement(builder.getSql())) {
                    SqlFactory.bindParams(statement, builder);
                    affectedRows = statement.executeUpdate();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                // Logs in finally, so failed updates are logged as well.
                if (ConnectionPool.isMonitorActive()) {
                    ConnectionPool.logSql("Updater#execute", builder);
                }
                // Runs even when acquireConnection failed, in which case connection is still null.
                ConnectionPool.releaseConnection(connection);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * @return Number of records affected by the update operation
     */
    public final int getAffectedRows() {
        return affectedRows;
    }

    /**
     * Each call adds one placeholder; the caller must add the matching parameter next.
     */
    protected static void setColumn(StatementBuilder builder, String columnName) {
        builder.appendAlternative("SET", ",");
        builder.append(columnName)
               .append("= ?");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
