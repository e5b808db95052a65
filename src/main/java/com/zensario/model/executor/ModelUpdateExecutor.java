/*
 * Builds an UPDATE that rewrites every schema column of the model's table from the model, except
 * its key and creation data, then limits it to the model's id plus an extra condition. Update time
 * and updater are refreshed from the clock and the current user and stored back on the model.
 */
package com.zensario.model.executor;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.SchemaHelper;
import com.zensario.util.AppUtils;

import java.sql.Timestamp;
import java.util.Set;

public final class ModelUpdateExecutor extends Updater {

    private final Model model;
    private final Condition condition;

    public ModelUpdateExecutor(Model model, Condition condition) {
        this.model = model;
        this.condition = condition;
    }

    @Override
    protected final StatementBuilder buildStatement() {
        StatementBuilder builder = new StatementBuilder();
        String tableName = AppUtils.columnNamer.getModelTableName(this.model);
        builder.append("UPDATE").append(tableName);
        Set<String> columnNames = SchemaHelper.columnNames(tableName);

        for (String columnName : columnNames) {
            // The key, creation time and creator are never overwritten by an update.
            if (columnName.equals("R_ID") ||
                    columnName.equals("R_CREATE_TIME") ||
                    columnName.equals("R_CREATOR")
            ) continue;

            builder.appendAlternative("SET", ",");
            builder.append(columnName).append("= ?");

            if (columnName.equals("R_UPDATE_TIME")) {
                Timestamp now = AppUtils.currentTimestamp();
                this.model.setUpdateTime(now);
                builder.addParam(now);
            } else if (columnName.equals("R_UPDATER")) {
                String currentUserId = AppUtils.getCurrentUserId();
                this.model.setUpdater(currentUserId);
                builder.addParam(SchemaHelper.resolveValue(tableName, columnName, currentUserId));
            } else builder.addParam(resolveValue(columnName, this.model));
        }

        builder.append("WHERE").append("R_ID");
        // On MS SQL the id is inlined as a quoted literal; otherwise it is bound after all SET
        // parameters, matching its placeholder's place.
        if (ConnectionPool.isMsSql())
            builder.append(String.format("= %s", ConnectionPool.quoteValue(this.model.getId())));
        else {
            builder.append("= ?");
            builder.addParam(this.model.getId());
        }

        builder.appendCondition(this.condition);
        // The model id is also recorded on the builder.
        builder.setId(this.model.getId());
        return builder;
    }
}
