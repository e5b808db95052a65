/*
 * Turns JDBC result-set rows into model instances. readList walks the cursor and calls readModel
 * once per row. readModel creates the model through its no-arg constructor and sends each column
 * to one of three places: a fixed setter for the R_ bookkeeping columns, a declared field found
 * from the column name, or a free-form attribute. It then records every column's value as initial
 * data and runs the model's post-load hooks. Checked exceptions pass through unwrapped by way of
 * sneakyThrow.
 */
package com.zensario.model.executor;

import com.zensario.model.LongContentResolver;
import com.zensario.model.Model;
import com.zensario.model.Unversioned;
import com.zensario.util.AppUtils;
import com.zensario.util.ColumnNamer;
import com.zensario.util.ValueConverter;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Strings;

/** Reads model instances from result sets. */
public abstract class ModelReader<M extends Model> extends AbstractModelExecutor {

    /**
     * Reads the cursor from its current position to the end. An empty result gives an empty list,
     * and a failure on any row throws away the rows already read.
     */
    protected final List<M> readList(ResultSet resultSet, Class<M> modelClass) {
        try {
            var value = new ArrayList<M>();
            while (resultSet.next()) {
                value.add(readModel(resultSet, modelClass));
            }
            return value;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** Hydrates and returns a model instance. */
    protected final M readModel(ResultSet resultSet, Class<M> modelClass) {
        try {
            // Table name reference is used instead of model class name.
            var tableName = this.tableName;
            // When the inherited tableName is null, the base name that the column namer derives
            // from the model class is used instead.
            if (tableName == null) {
                tableName = AppUtils.columnNamer.getBaseName(modelClass);
            }
            var resultSetMetaData = resultSet.getMetaData();
            // The model class needs a no-argument constructor that this code can call.
            var model = modelClass.newInstance();
            // Tables whose name ends in "_R" get no R_TABLE_NAME attribute; every other table has
            // its name stored on the model.
            if (!tableName.endsWith("_R")) {
                model.setAttribute("R_TABLE_NAME", tableName);
            }
            // JDBC columns are numbered from 1, so the loop runs from 1 to the column count
            // inclusive.
            for (var i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
                var columnName = resultSetMetaData.getColumnName(i);
                Object value;
                // The id test goes through the overridable isIdColumn; the other bookkeeping names
                // are fixed and case-sensitive.
                if (isIdColumn(columnName)) {
                    value = resultSet.getString(i);
                    model.setId((String) value);
                } else if (columnName.equals("R_CREATE_TIME")) {
                    value = resultSet.getTimestamp(i);
                    model.setCreateTime((Timestamp) value);
                } else if (columnName.equals("R_UPDATE_TIME")) {
                    value = resultSet.getTimestamp(i);
                    model.setUpdateTime((Timestamp) value);
                } else if (columnName.equals("R_VERSION")) {
                    // getInt returns 0 for SQL NULL, so a null version reaches setVersion as 0.
                    value = resultSet.getInt(i);
                    model.setVersion((Integer) value);
                } else if (columnName.equals("R_CREATOR")) {
                    value = resultSet.getString(i);
                    model.setCreator((String) value);
                } else if (columnName.equals("R_UPDATER")) {
                    value = resultSet.getString(i);
                    model.setUpdater((String) value);
                } else if (columnName.equals("R_CONTENT_EDITED_TIME")) {
                    value = resultSet.getTimestamp(i);
                    model.setContentEditedTime((Timestamp) value);
                } else {
                    try {
                        // getDeclaredField only finds fields declared on modelClass itself. A
                        // column that matches an inherited field throws NoSuchFieldException and
                        // is stored as an attribute instead.
                        var field = modelClass.getDeclaredField(ColumnNamer.toCamelCase(columnName));
                        // Unversioned fields are read as strings and resolved through
                        // LongContentResolver. The field receives the resolved text, not the
                        // stored value.
                        if (field.isAnnotationPresent(Unversioned.class)) {
                            var rawContent = resultSet.getString(i);
                            value = LongContentResolver.contentText(rawContent);
                            AppUtils.fieldAccessor.setField(field, model, value);
                            // Keep the raw stored value when it differs from the resolved content.
                            if (!Strings.CS.equals(rawContent, (String) value)) {
                                model.setInitialLongContentId(columnName, rawContent);
                            }
                        } else if (field.getType() == Timestamp.class) {
                            value = resultSet.getTimestamp(i);
                            AppUtils.fieldAccessor.setField(field, model, value);
                        } else {
                            // Any other field type is converted from the column's raw object to
                            // the field's declared type.
                            value = ValueConverter.convert(field.getType(), resultSet.getObject(i));
                            AppUtils.fieldAccessor.setField(field, model, value);
                        }
                    } catch (NoSuchFieldException e) {
                        // A column with no matching field is converted by table and column name
                        // and kept only as an attribute.
                        value = ValueConverter.convert(tableName, columnName, resultSet.getObject(i));
                        model.setAttribute(columnName, value);
                    }
                }
                // This runs for every column, bookkeeping ones included, with whatever the branch
                // taken assigned. For Unversioned columns that is the resolved text, not the raw
                // stored string.
                model.setInitialData(columnName, value);
            }
            // Hooks run only after every column has been applied, so they see a fully populated
            // model.
            model.runPostLoadHooks();
            return model;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Subclasses can override this to treat another column as the id. By default only the exact
     * name "R_ID" matches.
     */
    protected boolean isIdColumn(String columnName) {
        return columnName.equals("R_ID");
    }

    /**
     * The unchecked cast to T lets checked exceptions be rethrown without being declared. The
     * RuntimeException return type lets callers write "throw sneakyThrow(e)", although the method
     * never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
