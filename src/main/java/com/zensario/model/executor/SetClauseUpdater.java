package com.zensario.model.executor;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/** SQL Formatter for field and value update pairs. */
public final class SetClauseUpdater extends QueryOptions {
    /**
     * Creates a new SetClauseUpdater.
     *
     * @param sql Full UPDATE statement; the table name is taken from between "UPDATE " and " SET".
     */
    public SetClauseUpdater(String sql) {
        setSql(sql);
        // Offset 7 skips "UPDATE "; for "UPDATE T SET ..." this stores "T".
        setTableName(StringUtils.substring(sql, 7, Strings.CS.indexOf(sql, " SET")));
    }

    /**
     * Binds the given values, in order, to the SET columns followed by the id column.
     *
     * @param header Values for the SET columns and the id
     */
    @Override
    public final void setColumns(List<String> header) {
        String sql = getSql();
        String fields = StringUtils.substring(sql, Strings.CS.indexOf(sql, "SET ") + 4, Strings.CS.indexOf(sql, " WHERE"));
        // "A = ?, B = ? WHERE" becomes [A, B]; R_ID is then added for the WHERE placeholder.
        var split = StringUtils.split(Strings.CS.remove(fields, " = ?"), ", ");
        var allFields = Arrays.asList(ArrayUtils.add(split, "R_ID"));
        // header needs at least one value per SET column plus one for the id, or get throws.
        for (int i = 0; i < allFields.size(); i++) {
            putParameter(allFields.get(i), header.get(i));
        }
    }
}
