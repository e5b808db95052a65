/*
 * Finds the models of one class that a given owner model is associated with through a join table.
 * buildStatement selects every column of the model's base table, inner-joins the join table, and
 * filters on the join table's owner-id column. find runs that query on a pooled connection and
 * maps the rows with readList.
 */
package com.zensario.model.executor;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public final class ManyToManyModelFinder<M extends Model> extends ModelReader<M> {
    private final Class<M> modelClass;
    private final String joinTable;
    private final Model owner;

    public ManyToManyModelFinder(Class<M> modelClass, Model owner, String joinTable) {
        this.modelClass = modelClass;
        this.owner = owner;
        this.joinTable = joinTable;
    }

    @Override
    protected final StatementBuilder buildStatement() {
        StatementBuilder statementBuilder = new StatementBuilder();
        String self = AppUtils.columnNamer.getBaseName(modelClass);
        String attr = AppUtils.columnNamer.getTableName(modelClass);
        // Join-table columns are named as a table name plus _ID: the owner's table name forms the
        // filter column, and the model's table name forms the join column.
        String holder = AppUtils.columnNamer.getTableName(owner.getClass());

        statementBuilder.append("SELECT").append(self).append(".*");
        statementBuilder.append("FROM").append(self);
        // Joins the model's ID to the join table's matching _ID column, so a model linked by
        // several join rows for the same owner appears once per row.
        statementBuilder.innerJoin(attr, joinTable, "ID", attr + "_ID");
        Condition condition = new Condition();
        condition.addEqual(holder + "_ID", owner.getId(), joinTable);
        statementBuilder.appendCondition(condition);
        return statementBuilder;
    }

    public final List<M> find() {
        StatementBuilder statementBuilder = buildStatement();
        Connection connection = null;
        try {
            connection = ConnectionPool.acquireConnection();
            try (PreparedStatement statement = connection.prepareStatement(statementBuilder.getSql())) {
                statement.setFetchSize(ModelQueries.FETCH_SIZE);
                SqlFactory.bindParams(statement, statementBuilder);
                try (ResultSet resultSet = statement.executeQuery()) {
                    // Returns an empty list when the owner has no join rows. Failures are rethrown
                    // unchecked after the SQL is logged and the connection is released.
                    return readList(resultSet, modelClass);
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (ConnectionPool.isMonitorActive()) {
                ConnectionPool.logSql("ManyToManyModelFinder#find", statementBuilder);
            }
            ConnectionPool.releaseConnection(connection);
        }
    }

}
