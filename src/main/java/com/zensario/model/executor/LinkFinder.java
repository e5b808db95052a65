/*
 * Reads rows of a model class's link table into Link objects. buildStatement produces a select of
 * every link-table column from that table plus a condition, which is either an id match built by
 * the first constructor or a Condition the caller supplies. find runs that query on a pooled
 * connection and copies each column by reflection onto the Link field whose name is the
 * camel-cased column name; the finally block releases the connection on every path.
 */
package com.zensario.model.executor;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.Condition;
import com.zensario.model.Link;
import com.zensario.model.LinkedModel;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public final class LinkFinder extends AbstractModelExecutor {
    private final Class<? extends LinkedModel> modelClass;
    private final Condition condition;

    public LinkFinder(Class<? extends LinkedModel> modelClass, String id) {
        this.modelClass = modelClass;
        // The id is matched against the link table, named by the same columnNamer call that
        // buildStatement uses for FROM, so the condition and the query refer to the same table.
        this.condition = idCondition(id, AppUtils.columnNamer.getLinkName(modelClass));
    }

    public LinkFinder(Class<? extends LinkedModel> modelClass, Condition condition) {
        this.modelClass = modelClass;
        this.condition = condition;
    }

    @Override
    protected final StatementBuilder buildStatement() {
        StatementBuilder statementBuilder = new StatementBuilder();
        String linkTable = AppUtils.columnNamer.getLinkName(modelClass);
        statementBuilder.append("SELECT").append(linkTable).append(".*");
        statementBuilder.append("FROM").append(linkTable);
        statementBuilder.appendCondition(condition);
        return statementBuilder;
    }

    /**
     * Returns an empty list when no row matches. Any SQL or reflection failure is rethrown
     * unchecked after the finally block has run; this includes a column with no same-named Link
     * field.
     */
    public final List<Link> find() {
        StatementBuilder statementBuilder = buildStatement();
        Connection connection = null;
        try {
            connection = ConnectionPool.acquireConnection();
            try (PreparedStatement statement = connection.prepareStatement(statementBuilder.getSql())) {
                statement.setFetchSize(ModelQueries.FETCH_SIZE);
                SqlFactory.bindParams(statement, statementBuilder);
                try (ResultSet resultSet = statement.executeQuery()) {
                    List<Link> linkList = new ArrayList<>();
                    // Metadata is read once per result set, because every row has the same
                    // columns.
                    ResultSetMetaData metaData = resultSet.getMetaData();
                    while (resultSet.next()) {
                        Link linkEntry = new Link();
                        // Each column is copied into the Link field named after it
                        for (int i = 1; i <= metaData.getColumnCount(); ++i) {
                            String columnName = metaData.getColumnName(i);
                            String fieldName = AppUtils.columnNamer.toCamelCase(columnName);
                            // getDeclaredField throws NoSuchFieldException when the camel-cased
                            // column name has no field on Link, and that aborts the whole query.
                            Field field = Link.class.getDeclaredField(fieldName);
                            // Timestamp fields are read with getTimestamp so that the value is a
                            // java.sql.Timestamp rather than whatever type the driver picks for
                            // getObject.
                            if (field.getType() == Timestamp.class) {
                                AppUtils.fieldAccessor.setField(field, linkEntry, resultSet.getTimestamp(i));
                            } else {
                                AppUtils.fieldAccessor.setField(field, linkEntry, resultSet.getObject(i));
                            }
                        }
                        linkList.add(linkEntry);
                    }
                    return linkList;
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            // Logging and release run on both success and failure; release receives null when
            // acquireConnection itself failed.
            if (ConnectionPool.isMonitorActive()) {
                ConnectionPool.logSql("LinkFinder#find", statementBuilder);
            }
            ConnectionPool.releaseConnection(connection);
        }
    }

}
