/*
 * Reads models of one class from a table, either into a list or by streaming each row to a
 * callback. The constructors fix the table (from the model class or from a given suffix), an
 * optional condition and an optional sort. buildStatement turns these into a SELECT, and find or
 * each prepares, binds, runs and maps it through the ModelReader helpers. Both read methods borrow
 * a pooled connection and hand it back in finally, and they wrap any failure in a
 * RuntimeException.
 */
package com.zensario.model.executor;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.model.SchemaHelper;
import com.zensario.util.AppUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.function.Consumer;

public class ModelFinder<M extends Model> extends ModelReader<M> {

    private final Class<M> modelClass;
    /**
     * Null unless given; when null, buildStatement picks an order from the table's key shape
     * instead.
     */
    private OrderBy sorter;
    private Condition condition;

    public ModelFinder(Class<M> modelClass, OrderBy sorter) {
        this.modelClass = modelClass;
        this.sorter = sorter;
        setTableFromModel(modelClass);
    }

    public ModelFinder(Class<M> modelClass, String id) {
        this.modelClass = modelClass;
        // The id condition is built with the model's table name.
        this.condition = idCondition(id, AppUtils.columnNamer.getTableName(modelClass));
        setTableFromModel(modelClass);
    }

    public ModelFinder(Class<M> modelClass, Condition condition) {
        this.modelClass = modelClass;
        this.condition = condition;
        setTableFromModel(modelClass);
    }

    public ModelFinder(Class<M> modelClass, Condition condition, OrderBy sorter) {
        this.modelClass = modelClass;
        this.condition = condition;
        this.sorter = sorter;
        setTableFromModel(modelClass);
    }

    public ModelFinder(Class<M> modelClass) {
        this.modelClass = modelClass;
        setTableFromModel(modelClass);
    }

    public ModelFinder(Class<M> modelClass, Condition condition, String suffix) {
        this.modelClass = modelClass;
        this.condition = condition;
        // Unlike the other constructors, this one takes the table from the suffix argument rather
        // than from the model class.
        setTableName(suffix);
    }

    @SuppressWarnings("Duplicates")
    public List<M> find() {
        Connection conn = null;
        // The statement is built before a connection is taken, so a failure here throws without
        // touching the pool.
        StatementBuilder builder = this.buildStatement();
        try {
            conn = ConnectionPool.acquireConnection();
            try (PreparedStatement ps = conn.prepareStatement(builder.getSql())) {
                ps.setFetchSize(ModelQueries.FETCH_SIZE);
                SqlFactory.bindParams(ps, builder);
                try (ResultSet rs = ps.executeQuery()) {
                    // The whole result is mapped into memory here, unlike each, which hands over
                    // one model per row without keeping a list.
                    return this.readList(rs, modelClass);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // This runs on success and failure alike, so the connection is returned to the pool
            // and the SQL is logged whenever monitoring is on.
            if (ConnectionPool.isMonitorActive()) ConnectionPool.logSql("ModelFinder#find", builder);
            ConnectionPool.releaseConnection(conn);
        }
    }

    @SuppressWarnings("Duplicates")
    public final void each(Consumer<M> action) {
        Connection conn = null;
        StatementBuilder builder = this.buildStatement();
        try {
            conn = ConnectionPool.acquireConnection();
            try (PreparedStatement ps = conn.prepareStatement(builder.getSql())) {
                ps.setFetchSize(ModelQueries.FETCH_SIZE);
                SqlFactory.bindParams(ps, builder);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        M model = readModel(rs, this.modelClass);
                        action.accept(model);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (ConnectionPool.isMonitorActive()) ConnectionPool.logSql("ModelFinder#each", builder);
            ConnectionPool.releaseConnection(conn);
        }
    }

    @Override
    protected final StatementBuilder buildStatement() {
        StatementBuilder builder = new StatementBuilder().append("SELECT * FROM");

        builder.append(this.tableName);
        builder.appendCondition(this.condition);

        // Order choice: an explicit sort wins. Otherwise a single-key table sorts by R_SORT, a
        // composite-key table by newest R_UPDATE_TIME, and a view by newest R_CREATE_TIME. Any
        // other table gets no ORDER BY at all. Every order column is qualified with the table
        // name.
        if (sorter != null) {
            builder.appendAlternative("ORDER BY", ",");
            builder.append(this.tableName)
                    .append(".").append(this.sorter.getSortExpression());
        } else if (SchemaHelper.hasSingleKey(this.tableName)) {
            builder.appendAlternative("ORDER BY", ",");
            builder.append(this.tableName)
                    .append(".").append("R_SORT");
        } else if (SchemaHelper.hasCompositeKey(this.tableName)) {
            builder.appendAlternative("ORDER BY", ",");
            builder.append(this.tableName)
                    .append(".").append("R_UPDATE_TIME")
                    .append("DESC");
        } else if (SchemaHelper.isView(this.tableName)) {
            builder.appendAlternative("ORDER BY", ",");
            builder.append(this.tableName)
                    .append(".").append("R_CREATE_TIME")
                    .append("DESC");
        }
        return builder;
    }
}
