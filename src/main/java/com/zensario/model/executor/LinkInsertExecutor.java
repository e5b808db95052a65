/*
 * Inserts one row linking a source model to a target model. The table is named from the source's
 * base name and the target's table name joined by "_". The row gets a fresh random R_ID, both
 * model ids under their id column names, and one shared timestamp.
 */
package com.zensario.model.executor;

import com.zensario.model.Model;
import com.zensario.util.AppUtils;

import java.sql.Timestamp;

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
        Class<? extends Model> sourceClass = source.getClass();
        Class<? extends Model> targetClass = target.getClass();
        // Taken once so R_CREATE_TIME and R_UPDATE_TIME get the same value.
        Timestamp timestamp = AppUtils.currentTimestamp();

        statement.append("INSERT INTO");
        statement.append(AppUtils.columnNamer.getBaseName(sourceClass)).append("_").append(AppUtils.columnNamer.getTableName(targetClass));
        statement.append("(").append("R_ID");
        statement.append(",").append(AppUtils.columnNamer.getIdName(sourceClass));
        statement.append(",").append(AppUtils.columnNamer.getIdName(targetClass));
        statement.append(",").append("R_CREATE_TIME");
        statement.append(",").append("R_UPDATE_TIME");
        statement.append(")");
        // Five placeholders, with parameters added in the same order as the five columns above;
        // changing one order without the other misbinds the values.
        statement.append("VALUES(?");
        statement.addParam(AppUtils.generateRandomHex());
        statement.append(", ?").addParam(source.getId());
        statement.append(", ?").addParam(target.getId());
        statement.append(", ?").addParam(timestamp);
        statement.append(", ?").addParam(timestamp);
        statement.append(")");
        return statement;
    }
}
