/*
 * Builds a DELETE statement against the model class's base table, limited by a condition. The id
 * constructor turns a single id into that condition, so deleting by id and deleting by condition
 * share one build path.
 */
package com.zensario.model.executor;

import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.util.AppUtils;

public final class ModelDeleteExecutor extends Updater {

    private final Class<? extends Model> modelClass;
    private final Condition condition;

    public ModelDeleteExecutor(Class<? extends Model> modelClass, Condition condition) {
        this.modelClass = modelClass;
        this.condition = condition;
    }

    public ModelDeleteExecutor(Class<? extends Model> modelClass, String id) {
        this.modelClass = modelClass;
        this.condition = idCondition(id);
    }

    @Override
    protected final StatementBuilder buildStatement() {
        StatementBuilder builder = new StatementBuilder().append("DELETE FROM");
        builder.append(AppUtils.columnNamer.getBaseName(this.modelClass));
        builder.appendCondition(this.condition);
        return builder;
    }
}
