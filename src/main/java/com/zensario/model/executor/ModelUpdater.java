package com.zensario.model.executor;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.Model;
import com.zensario.model.SchemaHelper;
import com.zensario.util.AppUtils;

import java.util.Set;

/** Generates and executes model-specific UPDATE statements. */
@SuppressWarnings("unused")
public final class ModelUpdater extends Updater {
    /** Id of the record to update. */
    private final String modelId;
    /** The Model class whose table is updated. */
    private final Class<? extends Model> modelClass;

    /**
     * Updater for existing database data.
     *
     * @param modelClass - Subclass of the Model base class.
     * @param modelId    - A modelId of a record in the associated table.
     */
    public ModelUpdater(Class<? extends Model> modelClass, String modelId) {
        this.modelClass = modelClass;
        this.modelId = modelId;
    }

    @Override
    protected final StatementBuilder buildStatement() {
        var builder = new StatementBuilder();
        var tableName = AppUtils.columnNamer.getBaseName(modelClass);
        builder.append("UPDATE").append(tableName);
        // Only the audit columns present in the table get a SET entry; other columns are left
        // alone.
        Set<String> columns = SchemaHelper.columnNames(tableName);
        for (var columnName : columns) {
            if (columnName.equals("R_UPDATE_TIME")) {
                setColumn(builder, columnName);
                // Each placeholder's parameter must be added straight after its column to keep the
                // binding order.
                builder.addParam(AppUtils.currentTimestamp());
            } else if (columnName.equals("R_UPDATER")) {
                setColumn(builder, columnName);
                var value = SchemaHelper.resolveValue(tableName, columnName, AppUtils.getCurrentUserId());
                builder.addParam(value);
            } else if (columnName.equals("R_CONTENT_EDITED_TIME")) {
                setColumn(builder, columnName);
                builder.addParam(AppUtils.currentTimestamp());
            }
        }
        builder.append("WHERE").append("R_ID");
        // In inline mode the id goes into the SQL text, so no parameter is added for it.
        if (ConnectionPool.isMsSql()) {
            builder.append(String.format("= %s", ConnectionPool.quoteValue(modelId)));
        } else {
            builder.append("= ?");
            builder.addParam(modelId);
        }
        // The record id becomes the statement id written to the transaction log.
        builder.setId(modelId);
        return builder;
    }
}
