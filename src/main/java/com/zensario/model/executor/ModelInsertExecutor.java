/*
 * Builds an INSERT for a new model row, walking every column the schema reports for the model's
 * base table. The executor fills the bookkeeping columns and writes them back onto the model:
 * creation and update time, creator and updater from the current user, and content-edited time
 * when it is missing. All other columns take the model's own values through resolveValue.
 */
package com.zensario.model.executor;

import com.zensario.model.Model;
import com.zensario.model.SchemaHelper;
import com.zensario.util.AppUtils;

import java.sql.Timestamp;
import java.util.Set;

public final class ModelInsertExecutor extends Updater {

    private final Model model;

    public ModelInsertExecutor(Model model) {
        this.model = model;
    }

    @Override
    protected final StatementBuilder buildStatement() {
        StatementBuilder builder = new StatementBuilder();
        String modelTableName = AppUtils.columnNamer.getBaseName(this.model.getClass());
        // Records the base table name on the model before its column values are read, so the model
        // carries the table it is inserted into.
        this.model.setAttribute("R_TABLE_NAME", modelTableName);

        builder.append("INSERT INTO").append(modelTableName);

        Set<String> columnNames = SchemaHelper.columnNames(modelTableName);
        // One timestamp serves the whole row, so the create time, the update time and a missing
        // content-edited time all share the same value.
        Timestamp now = AppUtils.currentTimestamp();
        boolean isInsertedProcess = true;

        for (String columnName : columnNames) {
            builder.appendAlternative("(", ",");
            builder.append(columnName);
            // Every branch adds one parameter per column, which keeps the parameter list aligned
            // with the placeholders built below.
            if (columnName.equals("R_ID"))
                builder.addParam(this.model.getId());
            else if (columnName.equals("R_CREATE_TIME"))
                if (isInsertedProcess) {
                    this.model.setCreateTime(now);
                    builder.addParam(now);
                } else builder.addParam(this.model.getCreateTime());
            else if (columnName.equals("R_UPDATE_TIME"))
                if (isInsertedProcess) {
                    this.model.setUpdateTime(now);
                    builder.addParam(now);
                } else builder.addParam(this.model.getUpdateTime());
            else if (columnName.equals("R_CONTENT_EDITED_TIME")) {
                Timestamp contentEditedTime = this.model.getContentEditedTime();
                // An existing content-edited time is kept; only a null one is set to now.
                if (contentEditedTime == null) {
                    this.model.setContentEditedTime(now);
                    builder.addParam(now);
                } else builder.addParam(contentEditedTime);
            } else if (columnName.equals("R_CREATOR"))
                if (isInsertedProcess) {
                    String currentUserId = AppUtils.getCurrentUserId();
                    this.model.setCreator(currentUserId);
                    builder.addParam(SchemaHelper.resolveValue(modelTableName, columnName, currentUserId));
                } else {
                    String creator = this.model.getCreator();
                    builder.addParam(SchemaHelper.resolveValue(modelTableName, columnName, creator));
                }
            else if (columnName.equals("R_UPDATER"))
                if (isInsertedProcess) {
                    String currentUserId = AppUtils.getCurrentUserId();
                    this.model.setUpdater(currentUserId);
                    builder.addParam(SchemaHelper.resolveValue(modelTableName, columnName, currentUserId));
                } else {
                    String updater = this.model.getUpdater();
                    builder.addParam(SchemaHelper.resolveValue(modelTableName, columnName, updater));
                }
            else builder.addParam(resolveValue(columnName, this.model));
        }
        builder.append(")");

        // Emits one placeholder per column, so three columns give three ? marks in a single VALUES
        // list.
        for (int i = 0; i < columnNames.size(); i++)
            builder.appendAlternative("VALUES(?", ", ?");
        builder.append(")");
        return builder;
    }

}
