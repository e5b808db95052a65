package com.zensario.model.executor;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Keeps the procedure name in the tableName field, which UpdateExecutor.execute reads as the table
 * name.
 */
public final class ProcedureCallExecutor extends QueryOptions {

    public ProcedureCallExecutor(String sql) {
        setSql(sql);
        // the name starts after the fixed 12-character statement prefix
        setTableName(StringUtils.substring(sql, 12, Strings.CS.indexOf(sql, " (")));
    }

    @Override
    public final void setColumns(List<String> scalars) {
        // The parameter names are taken from between the first "(" and the first ")" of the SQL,
        // split on commas and spaces.
        String sql = getSql();
        String s = StringUtils.substring(
                sql,
                Strings.CS.indexOf(sql, "(") + 1,
                Strings.CS.indexOf(sql, ")"));
        List<String> columns = Arrays.asList(StringUtils.split(s, ", "));
        for (int i = 0; i < columns.size(); i++) {
            // scalars needs at least as many entries as there are names, or get throws.
            putParameter(columns.get(i), scalars.get(i));
        }
    }
}
