/*
 * Reads revision rows for a model class from its revision table, ordered by R_CREATE_TIME. The
 * constructors select revisions by condition, by model id, or by model id and version. find
 * returns them newest first as a list, while each streams them to a callback in the chosen order.
 * Every returned model has its update time replaced by its create time, so a revision reports the
 * moment it was recorded as its last change.
 */
package com.zensario.model.executor;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.SortType;
import com.zensario.util.AppUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.function.Consumer;

public final class ModelRevisionFinder<M extends Model> extends ModelReader<M> {

    private final Class<M> modelClass;
    private final Condition condition;

    public ModelRevisionFinder(Class<M> modelClass, Condition condition) {
        this.modelClass = modelClass;
        this.condition = condition;
    }

    public ModelRevisionFinder(Class<M> modelClass, String modelId) {
        this.modelClass = modelClass;
        this.condition = idCondition(modelId);
    }

    public ModelRevisionFinder(Class<M> modelClass, String modelId, int version) {
        this.modelClass = modelClass;

        Condition condition = new Condition();
        // The link column is the table name plus _ID, so for a table named DOC this compares
        // DOC_ID with the model id and R_VERSION with the version.
        condition.addEqual(AppUtils.columnNamer.getTableName(modelClass) + "_ID", modelId);
        condition.addEqual("R_VERSION", version);

        this.condition = condition;
    }

    @SuppressWarnings("Duplicates")
    public final List<M> find() {
        Connection conn = null;
        // find always orders newest first.
        StatementBuilder builder = this.buildOrderedSql(SortType.DESC);
        try {
            conn = ConnectionPool.acquireConnection();
            try (PreparedStatement ps = conn.prepareStatement(builder.getSql())) {
                ps.setFetchSize(ModelQueries.FETCH_SIZE);
                SqlFactory.bindParams(ps, builder);
                try (ResultSet rs = ps.executeQuery()) {
                    List<M> list = this.readList(rs, modelClass);
                    for (Model model : list) model.setUpdateTime(model.getCreateTime());
                    return list;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (ConnectionPool.isMonitorActive()) ConnectionPool.logSql("ModelRevisionFinder#find", builder);
            ConnectionPool.releaseConnection(conn);
        }
    }

    @SuppressWarnings("Duplicates")
    public final void each(Consumer<M> action, SortType sortType) {
        Connection conn = null;
        StatementBuilder builder = this.buildOrderedSql(sortType);
        try {
            conn = ConnectionPool.acquireConnection();
            try (PreparedStatement ps = conn.prepareStatement(builder.getSql())) {
                ps.setFetchSize(ModelQueries.FETCH_SIZE);
                SqlFactory.bindParams(ps, builder);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        M model = readModel(rs, this.modelClass);
                        // The update time is overwritten for each row before the callback sees the
                        // model.
                        model.setUpdateTime(model.getCreateTime());
                        action.accept(model);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (ConnectionPool.isMonitorActive()) ConnectionPool.logSql("ModelRevisionFinder#each", builder);
            ConnectionPool.releaseConnection(conn);
        }
    }

    private StatementBuilder buildOrderedSql(SortType order) {
        StatementBuilder builder = this.buildStatement();
        // buildStatement ends with ORDER BY R_CREATE_TIME, so appending DESC here reverses that
        // sort. Any other sort type leaves the database's default ascending order.
        if (order == SortType.DESC) builder.append("DESC");
        return builder;
    }

    @Override
    protected final StatementBuilder buildStatement() {
        StatementBuilder builder = new StatementBuilder();
        String mainTableName = AppUtils.columnNamer.getRefName(this.modelClass);
        builder.append("SELECT").append(mainTableName).append(".*");
        builder.append("FROM").append(mainTableName);
        builder.appendCondition(this.condition);
        // Nothing is appended after R_CREATE_TIME, which lets buildOrderedSql still add DESC.
        builder.appendAlternative("ORDER BY", ",");
        builder.append("R_CREATE_TIME");
        return builder;
    }

    @Override
    protected final boolean isIdColumn(String columnName) {
        return columnName.equals((AppUtils.columnNamer.getIdName(this.modelClass)));
    }
}
