/*
 * Builds the WHERE part of a parameterized SQL query. Each add method appends one SQL fragment to
 * clauses and, in the same order, its bound values to params, so the n-th "?" across the joined
 * clauses lines up with the n-th param. joinClauses joins the fragments with the single clauseType
 * (AND by default), toWhereClause prefixes "WHERE ", and callers bind getParams to the statement.
 * Column names pass through AppUtils.columnNamer.ensureRPrefix unless they already start with
 * "R_". On MS SQL, equality and IN tests on a fixed set of ID-like columns write quoted literals
 * instead of placeholders.
 */
package com.zensario.model;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.util.AppUtils;
import com.zensario.util.MfDate;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class Condition {
    /**
     * Shared instance holding one parameterized clause, which the static block fills in.
     */
    private static Condition defaultInstance = new Condition();

    public static Condition ofPairs(String... values) {
        // Arguments are read as name, value pairs, so an odd count is rejected before anything is
        // built. For example, ofPairs("A", "x", "B", null) adds an equality test on A with param
        // "x" and an IS NULL test on B with no param.
        if (values.length % 2 != 0) {
            throw new IllegalArgumentException("length_of_values_must_be_even");
        }
        Condition condition = new Condition();
        for (int i = 0; i < values.length; i += 2) {
            String name = values[i];
            String value = values[i + 1];
            // A null value becomes IS NULL, because "= NULL" never matches in SQL.
            if (value == null) {
                condition.addIsNull(name);
            } else {
                condition.addEqual(name, value);
            }
        }
        return condition;
    }

    /**
     * Checked against the name exactly as the caller passed it, before any prefixing, and the
     * HashSet lookup is case-sensitive.
     */
    private static final Set<String> idColumns = new HashSet<>();

    static {
        // the default condition holds a clause that never matches
        String sql = "1 = ?";
        if (sql.startsWith("WHERE ")) {
            sql = sql.replaceFirst("WHERE ", "");
        } else if (sql.startsWith("AND ")) {
            sql = sql.replaceFirst("AND ", "");
        } else if (sql.startsWith("OR ")) {
            sql = sql.replaceFirst("OR ", "");
        }
        // The clause and its single param are added together, so its one "?" has a matching value.
        defaultInstance.clauses.add(sql);
        defaultInstance.params.addAll(Arrays.asList(new Object[] {2}));
        idColumns.add("ID");
        idColumns.add("CHAPTER_ID");
        idColumns.add("R_CHAPTER_ID");
        idColumns.add("SUBJECT");
        idColumns.add("R_SUBJECT");
        idColumns.add("BOOK_ID");
        idColumns.add("R_BOOK_ID");
    }

    /**
     * clauses and params are kept in step: every "?" written into clauses has exactly one entry in
     * params, in the same order.
     */
    private final List<String> clauses = new ArrayList<>();
    private List<Object> params = new ArrayList<>();
    /**
     * Joins every top-level clause. Mixing AND and OR at the top level needs a ConditionGroup or
     * the parenthesized IN split.
     */
    private ConditionClauseType clauseType;

    public Condition() {
        clauseType = ConditionClauseType.AND;
    }

    public Condition(ConditionClauseType clauseType) {
        this.clauseType = clauseType;
    }

    /**
     * The group's SQL becomes a single clause, and params is set to the list the group's getValues
     * returns.
     */
    public Condition(ConditionGroup group) {
        clauseType = ConditionClauseType.AND;
        clauses.add(group.toSql());
        params = group.getValues();
    }

    /**
     * Check if has params in condition.
     * 
     * @return True if has params in condition.
     */
    public final boolean hasParams() {
        return !params.isEmpty();
    }

    public final void setClauseType(ConditionClauseType clauseType) {
        this.clauseType = clauseType;
    }

    /**
     * Returns an empty string when there is nothing to filter, so callers can append the result
     * unconditionally.
     */
    public final String toWhereClause() {
        String clause = joinClauses();
        if (StringUtils.isNotBlank(clause)) {
            return new StringBuilder("WHERE ").append(clause).toString();
        }
        return "";
    }

    /**
     * For example, clauses "R_A = ?" and "R_B IS NULL" joined with OR give "R_A = ? OR R_B IS
     * NULL". No parentheses are added here.
     */
    final String joinClauses() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String clause : clauses) {
            if (first) {
                first = false;
            } else {
                sb.append(" ");
                sb.append(clauseType);
                sb.append(" ");
            }
            sb.append(clause);
        }
        return sb.toString();
    }

    /**
     * Returns the field itself, and its order must match the placeholders in the joined SQL.
     */
    public final List<Object> getParams() {
        return params;
    }

    /**
     * Widens the range to whole days, with the start at 00:00:00 and the end at 23:59:59, so a row
     * stamped late on the end date still matches. When start and end fall on the same date, the
     * range covers that one day.
     */
    public final void addDateBetween(String targetColumn, MfDate start, MfDate end) {
        Calendar gca = start.toGregorianCalendar();
        gca.set(Calendar.HOUR_OF_DAY, 0);
        gca.set(Calendar.MINUTE, 0);
        gca.set(Calendar.SECOND, 0);
        Calendar gce = end.toGregorianCalendar();
        gce.set(Calendar.HOUR_OF_DAY, 23);
        gce.set(Calendar.MINUTE, 59);
        gce.set(Calendar.SECOND, 59);
        addBetween(targetColumn, new Timestamp(gca.getTimeInMillis()), new Timestamp(gce.getTimeInMillis()), null);
    }

    /**
     * Stores the two bounds as two params, left first, matching "BETWEEN ? AND ?".
     */
    private void addBetween(String targetColumn, Object left, Object right, String linkTable) {
        addRange(targetColumn, left, right, ConditionType.BETWEEN, null);
    }

    public final void addGreater(String name, Object value) {
        addGreater(name, value, null);
    }

    public final void addGreater(String name, Object value, String linkTable) {
        addCondition(name, value, ConditionType.GREATER, linkTable);
    }

    public final void addGreaterOrEqual(String name, Object value) {
        addGreaterOrEqual(name, value, null);
    }

    private void addGreaterOrEqual(String name, Object value, String linkTable) {
        addCondition(name, value, ConditionType.GREATER_OR_EQUAL, null);
    }

    /**
     * The locale is compared by its toString form, such as "en_US".
     */
    public final void addEqual(String name, Locale locale) {
        addEqual(name, locale.toString(), null);
    }

    public final void addEqual(String name, Object value) {
        addEqual(name, value, null);
    }

    public final void addEqual(String name, Object value, String linkTable) {
        addCondition(name, value, ConditionType.EQUAL, linkTable);
    }

    /**
     * Compares the column against the model's ID.
     */
    public final void addEqual(String name, Model model) {
        addEqual(name, model.getId(), null);
    }

    public final void addIsNotNull(String name) {
        addIsNotNull(name, null);
    }

    private void addIsNotNull(String name, String tableName) {
        addTypedCondition(name, ConditionType.IS_NOT_NULL, null);
    }

    public final void addIsNull(String name) {
        addIsNull(name, null);
    }

    private void addIsNull(String name, String tableName) {
        addTypedCondition(name, ConditionType.IS_NULL, null);
    }

    public final void addLess(String name, Object value) {
        addLess(name, value, null);
    }

    private void addLess(String name, Object value, String tableName) {
        addCondition(name, value, ConditionType.LESS, null);
    }

    public final void addLessOrEqual(String name, Object value) {
        addLessOrEqual(name, value, null);
    }

    public final void addLessOrEqual(String name, Object value, String linkTable) {
        addCondition(name, value, ConditionType.LESS_OR_EQUAL, linkTable);
    }

    /**
     * Wraps the pattern in % on both sides, so "ab" becomes "%ab%" and matches anywhere in the
     * column. Any % or _ inside the pattern keeps its LIKE meaning.
     */
    public final void addLike(String targetColumn, String pattern) {
        String v = new StringBuilder("%").append(pattern).append("%").toString();
        addCondition(targetColumn, v, ConditionType.LIKE, null);
    }

    public final void addNotEqual(String name, Object value) {
        addCondition(name, value, ConditionType.NOT_EQUAL, null);
    }

    /**
     * With no inner condition, ${condition} is replaced by an empty string and the subquery has no
     * WHERE.
     */
    public final void addInSubquery(String targetColumn, String relationColumn, String tableName) {
        addInSubquery(targetColumn, relationColumn, tableName, (Condition) null);
    }

    /**
     * Builds "target IN (SELECT relation FROM table WHERE ...)" as one clause. The inner
     * condition's params are appended after those already held; this matches the SQL order because
     * the clause also goes at the end.
     */
    public final void addInSubquery(String targetColumn, String relationColumn, String tableName, Condition condition) {
        StringBuilder sb = new StringBuilder();
        sb.append(AppUtils.columnNamer.ensureRPrefix(targetColumn));
        sb.append(" ");
        String conditionPattern = ConditionType.IN_TABLE.getCharacter();
        String conditionSql =
                conditionPattern.replaceAll(Pattern.quote("${column}"), AppUtils.columnNamer.ensureRPrefix(relationColumn))
                    .replaceAll(Pattern.quote("${table}"), AppUtils.columnNamer.normalizeName(tableName));
        if (condition == null) {
            conditionSql = conditionSql.replaceAll(Pattern.quote("${condition}"), "");
        } else {
            conditionSql = conditionSql.replaceAll(Pattern.quote("${condition}"), condition.toWhereClause());
            params.addAll(condition.params);
        }
        sb.append(conditionSql);
        clauses.add(sb.toString());
    }

    /**
     * The consumer fills a fresh AND condition, which then becomes the subquery's filter.
     */
    public final void addInSubquery(String targetColumn, String relationColumn, String tableName,
            Consumer<Condition> consumer) {
        Condition condition = new Condition();
        consumer.accept(condition);
        addInSubquery(targetColumn, relationColumn, tableName, condition);
    }

    /**
     * Lets the subquery filter mix AND and OR through a ConditionGroup, converted with toCondition
     * before nesting.
     */
    public final void addInSubqueryGroup(String targetColumn, String relationColumn, String tableName,
            Consumer<ConditionGroup> consumer) {
        ConditionGroup condition = new ConditionGroup();
        consumer.accept(condition);
        addInSubquery(targetColumn, relationColumn, tableName, condition.toCondition());
    }

    /**
     * Keeps rows whose ID is among the targetColumn values of sourceTable rows whose
     * relationColumn is in values.
     */
    public final void addInRelatedIds(String sourceTable, String targetColumn, String relationColumn, String... values) {
        Condition condition = new Condition();
        condition.addInValues(AppUtils.columnNamer.ensureRPrefix(relationColumn), values);
        addInSubquery("ID", AppUtils.columnNamer.ensureRPrefix(targetColumn), AppUtils.columnNamer.normalizeName(sourceTable), condition);
    }

    public final void addInValues(String name, Set<String> values) {
        addInValues(name, values.toArray(new String[] {}));
    }

    /**
     * Enum constants are compared by their toString form.
     */
    public final void addInValues(String name, Enum<?>... values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = values[i].toString();
        }
        addInValues(name, strings);
    }

    /**
     * Each model contributes its ID, in list order.
     */
    public final void addInValues(String name, List<? extends Model> models) {
        String[] values = new String[models.size()];
        for (int i = 0; i < values.length; i++) {
            Model model = models.get(i);
            values[i] = model.getId();
        }
        addInValues(name, values);
    }

    /**
     * Splits the values into OR-joined IN lists of 500 each, which stays under database IN-list
     * limits. For example, 1200 values give "(c IN (500) OR c IN (500) OR c IN (200))". Because the
     * split clause is parenthesized, an AND join with other clauses keeps its precedence. An
     * empty array yields "IN ()".
     */
    public final void addInValues(String name, String... values) {
        StringBuilder sb = new StringBuilder();
        sb.append(AppUtils.columnNamer.ensureRPrefix(name));
        sb.append(" ");
        StringBuilder inValues = new StringBuilder();
        boolean isFirst = true;
        for (int i = 0; i < values.length; i++) {
            // Once a chunk holds 500 values, it closes its IN list and starts a new OR branch on
            // the same column.
            if (i != 0 && i % 500 == 0) { // split into OR-joined chunks of 500 values
                String conditionPattern = ConditionType.IN_VALUE.getCharacter();
                String conditionSql = conditionPattern.replaceAll(Pattern.quote("${values}"), inValues.toString());
                sb.append(conditionSql);
                sb.append(" ").append(ConditionClauseType.OR).append(" ");
                sb.append(AppUtils.columnNamer.ensureRPrefix(name));
                sb.append(" ");
                // Resets so that each new chunk's list starts without a leading comma.
                isFirst = true;
                inValues = new StringBuilder();
            }
            String v = values[i];
            // On MS SQL, for an ID-like column, each value is inlined as a quoted literal and adds
            // no param. Otherwise a "?" is written and the value is bound, which keeps
            // placeholders and params in step.
            if (ConnectionPool.isMsSql() && idColumns.contains(name)) {
                if (isFirst) {
                    inValues.append(String.format("%s", ConnectionPool.quoteValue(v)));
                    isFirst = false;
                } else {
                    inValues.append(String.format(", %s", ConnectionPool.quoteValue(v)));
                }
            } else {
                if (isFirst) {
                    inValues.append("?");
                    isFirst = false;
                } else {
                    inValues.append(", ?");
                }
                params.add(v);
            }
        }
        String conditionPattern = ConditionType.IN_VALUE.getCharacter();
        String conditionSql = conditionPattern.replaceAll(Pattern.quote("${values}"), inValues.toString());
        sb.append(conditionSql);
        // Parentheses are added only above 500 values, the only case with an OR inside the clause.
        clauses.add(values.length > 500 ? "(" + sb + ")" : sb.toString());
    }

    /**
     * Uses the same 500-value OR chunking as addInValues, but always binds params and has no
     * inline MS SQL path.
     */
    public final void addInLongValues(String name, List<Long> values) {
        StringBuilder sb = new StringBuilder();
        sb.append(AppUtils.columnNamer.ensureRPrefix(name));
        sb.append(" ");
        StringBuilder inValues = new StringBuilder();
        boolean isFirst = true;
        for (int i = 0; i < values.size(); i++) {
            if (i != 0 && i % 500 == 0) { // split into OR-joined chunks of 500 values
                String conditionPattern = ConditionType.IN_VALUE.getCharacter();
                String conditionSql = conditionPattern.replaceAll(Pattern.quote("${values}"), inValues.toString());
                sb.append(conditionSql);
                sb.append(" ").append(ConditionClauseType.OR).append(" ");
                sb.append(AppUtils.columnNamer.ensureRPrefix(name));
                sb.append(" ");
                isFirst = true;
                inValues = new StringBuilder();
            }
            long v = values.get(i);
            if (isFirst) {
                inValues.append("?");
                isFirst = false;
            } else {
                inValues.append(", ?");
            }
            params.add(v);
        }
        String conditionPattern = ConditionType.IN_VALUE.getCharacter();
        String conditionSql = conditionPattern.replaceAll(Pattern.quote("${values}"), inValues.toString());
        sb.append(conditionSql);
        clauses.add(values.size() > 500 ? "(" + sb + ")" : sb.toString());
    }

    /**
     * toSqlValue turns a Boolean into "true" or "false" and an enum into its toString. On MS SQL,
     * an EQUAL test on an ID-like column writes a quoted literal with no param, and a null value
     * there is written as an empty string. Every other case writes one "?" and binds one param,
     * which may be null.
     */
    private void addCondition(String targetColumn, Object value, ConditionType operate, String linkTable) {
        Object v = toSqlValue(value);
        if (ConnectionPool.isMsSql() && idColumns.contains(targetColumn) && operate == ConditionType.EQUAL) {
            appendClause(targetColumn, v == null ? "" : v.toString(), operate, linkTable);
        } else {
            addTypedCondition(targetColumn, operate, linkTable);
            params.add(v);
        }
    }

    /**
     * The operator's two placeholders are filled by the two params, left first.
     */
    private void addRange(String targetColumn, Object left, Object right, ConditionType operate, String linkTable) {
        addTypedCondition(targetColumn, operate, linkTable);
        params.add(toSqlValue(left));
        params.add(toSqlValue(right));
    }

    private void addTypedCondition(String name, ConditionType operate, String tableName) {
        appendClause(name, null, operate, tableName);
    }

    /**
     * A non-null v writes "= quoted value" regardless of operate, since only EQUAL tests reach
     * this with a value. A table name is used as a qualifier, normalized unless it already starts
     * with "R_".
     */
    private void appendClause(String name, String v, ConditionType operate, String tableName) {
        StringBuilder sb = new StringBuilder();
        if (tableName != null) {
            sb.append(tableName.startsWith("R_") ? tableName : AppUtils.columnNamer.normalizeName(tableName))
                    .append(".");
        }
        sb.append(name.startsWith("R_") ? name : AppUtils.columnNamer.ensureRPrefix(name));
        sb.append(" ");
        if (v == null) {
            sb.append(operate.getCharacter());
        } else {
            sb.append(String.format("= %s", ConnectionPool.quoteValue(v)));
        }
        clauses.add(sb.toString());
    }

    /**
     * For example, Boolean.FALSE becomes "false", an enum constant becomes its toString, and a
     * number or Timestamp is returned unchanged.
     */
    private static Object toSqlValue(Object source) {
        if (source == null) {
            return null;
        } else if (source instanceof Boolean) {
            return Boolean.TRUE.equals(source) ? "true" : "false";
        } else if (source.getClass().isEnum()) {
            return ((Enum<?>) source).toString();
        } else {
            return source;
        }
    }

}
