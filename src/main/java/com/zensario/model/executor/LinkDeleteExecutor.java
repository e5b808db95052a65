/*
 * Deletes one record's rows from a model's link table by R_ID. Before building the statement, it
 * removes that id from the current transaction's LinkRevisionTask, if there is one.
 */
package com.zensario.model.executor;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.LinkRevisionTask;
import com.zensario.model.LinkedModel;
import com.zensario.util.AppUtils;

public final class LinkDeleteExecutor extends Updater {
    private final Class<? extends LinkedModel> modelClass;
    private final String recordId;
    public LinkDeleteExecutor(Class<? extends LinkedModel> modelClass, String recordId) {
        this.modelClass = modelClass;
        this.recordId = recordId;
    }

    @Override
    protected final StatementBuilder buildStatement() {
        // This side effect happens each time buildStatement is called, not when the statement is
        // executed.
        LinkRevisionTask task = (LinkRevisionTask) RequestContext.findTransactional(LinkRevisionTask.class);
        if (task != null) {
            task.removeId(recordId);
        }

        StatementBuilder statement = new StatementBuilder();
        String tableName = AppUtils.columnNamer.getLinkName(modelClass);
        statement.append("DELETE FROM").append(tableName);
        statement.append("WHERE").append("R_ID");
        // On MS SQL the quoted id is written into the SQL text and no parameter is added;
        // elsewhere the id is bound to a single ? placeholder.
        if (ConnectionPool.isMsSql()) {
            statement.append(String.format("= %s", ConnectionPool.quoteValue(recordId)));
        }
        else {
            statement.append("= ?").addParam(recordId);
        }
        return statement;
    }
}
