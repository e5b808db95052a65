/*
 * Builds the UPDATE statement for a linked model's row, selected by id, and sets only bookkeeping
 * columns: update time, the next-id link and, when a user is known, the creator. Before building,
 * the id is recorded on the LinkRevisionTask found in the request's transactional context, so that
 * task sees each row this executor touches.
 */
package com.zensario.model.executor;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.LinkRevisionTask;
import com.zensario.model.LinkedModel;
import com.zensario.model.SchemaHelper;
import com.zensario.util.AppUtils;

import java.util.Set;

public final class LinkedModelUpdateExecutor extends Updater {

    private final Class<? extends LinkedModel> modelClass;
    private final String id;
    private final String nextId;

    public LinkedModelUpdateExecutor(Class<? extends LinkedModel> modelClass, String id, String nextId) {
        this.modelClass = modelClass;
        this.id = id;
        this.nextId = nextId;
    }

    @Override
    protected final StatementBuilder buildStatement() {
        LinkRevisionTask task = (LinkRevisionTask) RequestContext.findTransactional(LinkRevisionTask.class);
        task.addId(this.id);

        StatementBuilder builder = new StatementBuilder();
        String tableName = AppUtils.columnNamer.getLinkName(this.modelClass);
        builder.append("UPDATE").append(tableName);
        Set<String> columnNames = SchemaHelper.columnNames(tableName);

        // Only these three columns are written, and other columns keep their values. Each
        // setColumn call is followed by one addParam, which keeps the parameters in statement
        // order.
        for (String col : columnNames) {
            if (col.equals("R_UPDATE_TIME")) {
                setColumn(builder, col);
                builder.addParam(AppUtils.currentTimestamp());
            } else if (col.equals("R_NEXT_ID")) {
                setColumn(builder, col);
                builder.addParam(SchemaHelper.resolveValue(tableName, col, this.nextId));
            } else if (col.equals("R_CREATOR")) {
                String currentUserId = AppUtils.getCurrentUserId();
                // With no current user the creator column is left out entirely, so the statement
                // has one fewer assignment and parameter.
                if (currentUserId != null) {
                    setColumn(builder, col);
                    builder.addParam(SchemaHelper.resolveValue(tableName, col, currentUserId));
                }
            }
        }

        builder.append("WHERE").append("R_ID");

        // On MS SQL the id is written into the SQL as a quoted literal; elsewhere it is bound
        // last, after all SET parameters, matching its placeholder's position.
        if (ConnectionPool.isMsSql())
            builder.append(String.format("= %s", ConnectionPool.quoteValue(this.id)));
        else {
            builder.append("= ?");
            builder.addParam(this.id);
        }

        builder.setId(this.id);
        return builder;
    }


}
