/*
 * Replaces the VALUES marker in SQL with the given values joined by commas. When the list is
 * longer than the SQL_IN_MAX_SIZE preference read at construction, it splits the list into several
 * IN groups joined by OR.
 */
package com.zensario.migration;

import com.zensario.base.domain.Preference;
import com.zensario.util.AppUtils;

import java.util.List;
import java.util.regex.Pattern;

final class InClauseExpander {

    private final int maxSize;

    InClauseExpander() {
        this(Preference.SQL_IN_MAX_SIZE.getInt());
    }

    private InClauseExpander(int maxSize) {
        this.maxSize = maxSize;
    }

    final String expandValues(final String sql, List<String> values) {
        if (values.isEmpty()) {
            throw new IllegalArgumentException("values cannot be empty");
        }
        int size = values.size();
        if (size > maxSize) {
            // A marker followed by two closing parentheses is the Oracle INSERT form; that outer
            // parenthesis is stripped here and appended again after the last group.
            boolean doubleQuotes = sql.contains("VALUES))");
            String sqlWithoutValues = sql
                    .replaceFirst(Pattern.quote("VALUES))"), "VALUES")
                    .replaceFirst(Pattern.quote("VALUES)"), "VALUES");
            List<List<String>> list = AppUtils.partitionList(values, maxSize);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                List<String> subList = list.get(i);
                if (i == 0) {
                    sb.append(sqlWithoutValues.replaceFirst("VALUES", String.join(",", subList)));
                    sb.append(")");
                }
                else {
                    // Example: IN (VALUES) with ids a to e split into [a,b], [c,d], [e] becomes IN
                    // (a,b) OR R_ID IN (c,d) OR R_ID IN (e).
                    sb.append(" OR R_ID IN (").append(String.join(",", subList)).append(")");
                }
            }
            if (doubleQuotes)
                sb.append(")");
            return sb.toString();
        }
        else {
            return sql.replaceAll("VALUES", String.join(",", values));
        }
    }

}
