/*
 * Inserts one record into a model's link table, giving a value to every column the schema lists
 * for that table. R_ID gets the record id, and the create and update times get the current
 * timestamp. Prev id, next id and creator go through SchemaHelper.resolveValue, and any other
 * column gets the value resolved for null. Before building, it adds the id to the current
 * transaction's LinkRevisionTask, if there is one.
 */
package com.zensario.model.executor;

import com.zensario.base.RequestContext;
import com.zensario.model.LinkRevisionTask;
import com.zensario.model.LinkedModel;
import com.zensario.model.SchemaHelper;
import com.zensario.util.AppUtils;

import java.util.Set;

public final class LinkedInsertExecutor extends Updater {
    private final Class<? extends LinkedModel> modelClass;
    private final String recordId;
    private final String prevId;
    private final String nextId;
    public LinkedInsertExecutor(Class<? extends LinkedModel> modelClass, String recordId, String prevId, String nextId) {
        this.modelClass = modelClass;
        this.recordId = recordId;
        this.prevId = prevId;
        this.nextId = nextId;
    }

    @Override
    protected final StatementBuilder buildStatement() {
        LinkRevisionTask task = (LinkRevisionTask) RequestContext.findTransactional(LinkRevisionTask.class);
        if (task != null) {
            task.addId(recordId);
        }
        StatementBuilder statement = new StatementBuilder();
        String table = AppUtils.columnNamer.getLinkName(modelClass);
        statement.append("INSERT INTO").append(table);
        // Columns and parameters are added in the same loop, so the n-th parameter belongs to the
        // n-th column in the set's iteration order.
        Set<String> columns = SchemaHelper.columnNames(table);
        for (String column : columns) {
            statement.appendAlternative("(", ",");
            statement.append(column);
            if (column.equals("R_ID")) {
                statement.addParam(recordId);
            }
            else if (column.equals("R_CREATE_TIME") ||
                    column.equals("R_UPDATE_TIME")) {
                statement.addParam(AppUtils.currentTimestamp());
            }
            else if (column.equals("R_PREV_ID")) {
                statement.addParam(SchemaHelper.resolveValue(table, column, prevId));
            }
            else if (column.equals("R_NEXT_ID")) {
                statement.addParam(SchemaHelper.resolveValue(table, column, nextId));
            }
            else if (column.equals("R_CREATOR")) {
                statement.addParam(SchemaHelper.resolveValue(table, column, AppUtils.getCurrentUserId()));
            }
            else {
                statement.addParam(SchemaHelper.resolveValue(table, column, null));
            }
        }
        statement.append(")");
        // One placeholder per column, e.g. six columns give six placeholders, matching the six
        // parameters added above.
        for (int i = 0; i < columns.size(); i++) {
            statement.appendAlternative("VALUES(?", ", ?");
        }
        statement.append(")");

        return statement;
    }
}
