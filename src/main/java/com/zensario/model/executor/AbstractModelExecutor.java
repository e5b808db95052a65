/*
 * Base for executors that each build one SQL statement: subclasses set the protected tableName,
 * either directly or from a model class through the column namer, and supply buildStatement. Two
 * static helpers serve them. resolveValue turns a model column into a bindable value, and
 * idCondition builds an ID equality Condition. resolveValue tries the model's attribute first,
 * then the camel-cased field, then the schema default. For a field marked Unversioned, text too
 * long for its column goes to LongContentResolver.
 */
package com.zensario.model.executor;

import com.zensario.base.SchemaRegistry;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.DatabaseType;
import com.zensario.base.tool.sql.schema.Column;
import com.zensario.model.Condition;
import com.zensario.model.LongContentResolver;
import com.zensario.model.Model;
import com.zensario.model.SchemaHelper;
import com.zensario.model.Unversioned;
import com.zensario.util.AppUtils;
import com.zensario.util.ColumnNamer;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractModelExecutor {
    protected String tableName;

    protected final void setTableName(String tableName) {
        this.tableName = tableName;
    }

    protected final void setTableFromModel(Class<? extends Model> modelClass) {
        this.tableName = AppUtils.columnNamer.getBaseName(modelClass);
    }

    protected abstract StatementBuilder buildStatement();

    protected static Object resolveValue(String column, Model model) {
        Object value = model.getAttribute(column);
        if (value == null) {
            value = AppUtils.fieldAccessor.getFieldValue(model, ColumnNamer.toCamelCase(column));
            if (value == null) {
                value = SchemaHelper.defaultValue(AppUtils.columnNamer.getBaseName(model.getClass()), column);
            }
            else {
                // This branch runs only when the attribute was null and the field held a value;
                // the annotation is looked up on the field found under the raw column name.
                Field field = AppUtils.fieldAccessor.getField(model.getClass(), column);
                if (field.isAnnotationPresent(Unversioned.class)) {
                    String content = (String)value;
                    String table = AppUtils.columnNamer.getBaseName(model.getClass());
                    DatabaseType databaseType = ConnectionPool.getDatabaseType();
                    Column schemaColumn = SchemaRegistry.getInstance().getSchema().getTable(table).getColumn(column);
                    String columnType = schemaColumn.getType();
                    int length = StringUtils.length(content);
                    // content that does not fit into the column is resolved separately
                    boolean tooLong;
                    // For LONG VARCHAR the limit is 32700 characters, but on MS SQL and Oracle the
                    // text never counts as too long. For example, 40000 characters on another
                    // database go to LongContentResolver, while the same text on Oracle is kept as
                    // is.
                    if ("LONG VARCHAR".equals(columnType)) {
                        tooLong = DatabaseType.MS_SQL != databaseType && DatabaseType.ORACLE != databaseType
                                && length > 32700;
                    }
                    else {
                        // Any other type counts only when it is VARCHAR and longer than the schema
                        // size, e.g. 300 characters in a VARCHAR of size 255; StringUtils.length
                        // gives 0 for null, which never exceeds the size.
                        tooLong = "VARCHAR".equals(columnType) && length > schemaColumn.getSize();
                    }
                    if (tooLong) {
                        value = LongContentResolver.resolveContent(model, column, content);
                    }
                }
            }
        }
        return value;
    }

    protected final Condition idCondition(String id) {
        return idCondition(id, null);
    }

    /**
     * The static form takes an explicit table qualifier for the ID column; the instance overload
     * passes null.
     */
    protected static Condition idCondition(String id, String tableName2) {
        Condition condition = new Condition();
        condition.addEqual("ID", id, tableName2);
        return condition;
    }
}
