/*
 * Builds an INSERT that records a snapshot of a model in its revision table, named as the model
 * table plus _R. Each schema column of that table gets one parameter: a fresh random key, the
 * current time, the model's id in the link column, the revision type, the current user as creator,
 * and otherwise the model's own value.
 */
package com.zensario.model.executor;

import com.zensario.model.Model;
import com.zensario.model.RevisionType;
import com.zensario.model.SchemaHelper;
import com.zensario.util.AppUtils;

import java.sql.Timestamp;
import java.util.Set;

public final class RevisionInsertExecutor extends Updater {

    private final Model model;
    private final RevisionType revisionType;

    public RevisionInsertExecutor(Model model, RevisionType revisionType) {
        this.model = model;
        this.revisionType = revisionType;
    }

    @Override
    protected final StatementBuilder buildStatement() {
        StatementBuilder builder = new StatementBuilder();
        String modelTableName = AppUtils.columnNamer.getModelTableName(this.model);
        // For a model table named DOC, the revisions go to DOC_R.
        String tableName = AppUtils.columnNamer.getModelTableName(this.model) + "_R";
        Timestamp now = AppUtils.currentTimestamp();
        builder.append("INSERT INTO").append(tableName);
        Set<String> columnNames = SchemaHelper.columnNames(tableName);

        for (String columnName : columnNames) {
            builder.appendAlternative("(", ",");
            builder.append(columnName);
            if (columnName.equals("R_ID"))
                builder.addParam(AppUtils.generateRandomHex());
            else if (columnName.equals("R_CREATE_TIME"))
                builder.addParam(now);
            else if (columnName.equals("R_CHAPTER_ELEMENT_ID") || columnName.equals(modelTableName + "_ID"))
                builder.addParam(this.model.getId());
            else if (columnName.equals("R_REVISION_TYPE"))
                builder.addParam(this.revisionType.toString());
            else if (columnName.equals("R_CREATOR")) {
                String currentUserId = AppUtils.getCurrentUserId();
                builder.addParam(SchemaHelper.resolveValue(tableName, columnName,  currentUserId));
            } else {
                builder.addParam(resolveValue(columnName, this.model));
            }
        }

        builder.append(")");

        for (int i = 0; i < columnNames.size(); i++)
            builder.appendAlternative("VALUES(?", ", ?");
        builder.append(")");
        return builder;
    }

}
