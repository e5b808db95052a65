package com.zensario.model.executor;

import com.zensario.model.Model;
import com.zensario.util.AppUtils;

import java.sql.Timestamp;

/**
 * Inserts one row into the join table that links a source model to a target model.
 */
public final class LinkInsertExecutor extends Updater {
    private final Model source;
    private final Model target;

    public LinkInsertExecutor(Model source, Model target) {
        this.source = source;
        this.target = target;
    }

    @Override
    protected final StatementBuilder buildStatement() {
        StatementBuilder statement = new StatementBuilder();
        Class<? extends Model> modelClass1 = source.getClass();
        Class<? extends Model> modelClass2 = target.getClass();
        Timestamp timestamp = AppUtils.currentTimestamp();

        statement.append("INSERT INTO");
        // The table name is the source's base name, an underscore, then the target's table name.
        statement.append(AppUtils.fileHelper.getBaseName(modelClass1)).append("_").append(AppUtils.fileHelper.getTableName(modelClass2));
        statement.append("(").append("R_ID");
        statement.append(",").append(AppUtils.fileHelper.getIdName(modelClass1));
        statement.append(",").append(AppUtils.fileHelper.getIdName(modelClass2));
        statement.append(",").append("R_CREATE_TIME");
        statement.append(",").append("R_UPDATE_TIME");
        statement.append(")");
        statement.append("VALUES(?");
        statement.addParam(AppUtils.generateRandomHex());
        statement.append(", ?").addParam(source.getId());
        statement.append(", ?").addParam(target.getId());
        // Create and update times share one timestamp, so a new row has both set equal.
        statement.append(", ?").addParam(timestamp);
        statement.append(", ?").addParam(timestamp);
        statement.append(")");
        return statement;
    }
}
