/*
 * Builds an SQL string piece by piece together with the ordered list of positional parameters for
 * its "?" placeholders. Each append goes through appendClause, which calls separate to decide
 * whether a space is needed. appendClause also turns a leading WHERE into AND, or AND into WHERE,
 * depending on whether the text so far already contains WHERE. Column and join helpers build
 * dotted table.column references from these pieces. getType reads the leading keyword, and
 * SqlFactory relies on it to skip logging reads.
 */
package com.zensario.model.executor;

import com.zensario.model.Condition;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/** Utility class for generating dynamic SQL. */
@SuppressWarnings("unused")
public final class StatementBuilder {
    /**
     * Holds the statement text so far. Only the append methods change it.
     */
    private final StringBuilder sql;

    private String id;
    private int count;
    /**
     * Parameters must be added in the same order as their "?" placeholders appear, because binding
     * is positional.
     */
    private final List<Object> params;

    public StatementBuilder() {
        this("");
    }

    /**
     * Contructs a new statement builder instance.
     *
     * @param query SQL string
     * @implNote Uses UUID placeholder if present.
     */
    private StatementBuilder(String query) {
        this(query, 0);
    }

    private StatementBuilder(String query, int debugFlag) {
        var stripped = StringUtils.strip(query);
        // Every "${uuid}" in the stripped query becomes one random hex value, used for all of
        // them. The public constructor passes an empty string, so there is nothing to replace.
        this.sql = new StringBuilder(stripped.replaceAll("\\$\\{uuid}", AppUtils.generateRandomHex()));
        this.count = 0;
        this.params = new ArrayList<>();
    }

    public final void appendAlternative(String primary, String alternative) {
        String current = this.sql.toString();
        // An all-letter primary is matched as a whole whitespace-separated word; anything else is
        // matched as a substring. For example, setColumn calls this with ("SET", ","): "UPDATE T"
        // has no SET word, so SET is appended, and later columns get "," instead.
        if (!(StringUtils.isAlpha(primary) ? List.of(current.split("\\s+")).contains(primary) : current.contains(primary))) {
            appendClause(primary, null);
        } else {
            appendClause(alternative, null);
        }
    }

    public final StatementBuilder append(String clause) {
        return appendClause(clause, null);
    }

    /**
     * A null condition leaves the builder unchanged. Otherwise its WHERE text and parameters are
     * appended together, so placeholders and values stay aligned.
     */
    public final StatementBuilder appendCondition(final Condition condition) {
        if (condition == null) {
            return this;
        }
        return appendClause(condition.toWhereClause(), condition.getParams());
    }

    /**
     * Appends SQL clause with associated parameter values.
     * Intelligently handles WHERE/AND clause transitions based on existing SQL content.
     *
     * @param clause Part of SQL statement
     * @param params Clause specific param values
     * @return The current StatementBuilder instance
     */
    private StatementBuilder appendClause(String clause, List<Object> params) {
        separate(clause);
        // WHERE is found in any letter case anywhere in the text. For example, "SELECT * FROM T
        // WHERE A = ?" plus "WHERE B = ?" becomes "... WHERE A = ? AND B = ?".
        if (Strings.CI.contains(sql.toString(), "WHERE") && clause.startsWith("WHERE")) {
            sql.append(clause.replaceFirst("WHERE", "AND"));
        } else if (!Strings.CI.contains(sql.toString(), "WHERE") && clause.startsWith("AND")) {
            sql.append(clause.replaceFirst("AND", "WHERE"));
        } else {
            sql.append(clause);
        }
        if (params != null) {
            this.params.addAll(params);
        }
        return this;
    }

    /**
     * No space goes before ")", "_", "," or ".", after ".", "(" or "_", or at the very start. This
     * is why "T", "." and "R_X" join as "T.R_X", and "," then "B" gives ", B".
     */
    private void separate(String clause) {
        if (clause.startsWith(")")) { return; }
        if (clause.startsWith("_")) { return; }
        if (clause.startsWith(",")) { return; }
        if (clause.startsWith(".")) { return; }
        if (sql.toString().endsWith(".")) { return; }
        if (sql.toString().endsWith("(")) { return; }
        if (sql.toString().endsWith("_")) { return; }
        if (sql.toString().isEmpty()) { return; }
        sql.append(" ");
    }

    public final void appendColumn(String tableName, String columnName, String prefix) {
        // Any text other than exactly "SELECT" gets a comma first. For example, a second column on
        // "SELECT T.R_A" yields "SELECT T.R_A, T2.R_B".
        if (!sql.toString().equals("SELECT")) {
            this.appendClause(",", null);
        }
        tableName = AppUtils.columnNamer.normalizeName(tableName);
        this.appendClause(tableName, null)
                .appendClause(".", null);
        if (columnName.equals("*")) {
            this.appendClause(columnName, null);
        } else {
            columnName = AppUtils.columnNamer.ensureRPrefix(columnName);
            this.appendClause(columnName, null);
        }
    }

    /**
     * Adds an INNER JOIN clause for a secondary table relationship.
     */
    public final void innerJoin(String tableName, String secondaryTableName, String tableField, String foreignField) {
        appendJoin(tableName, secondaryTableName, tableField, foreignField, JoinType.INNER);
    }

    /**
     * Adds a LEFT JOIN clause for a secondary table relationship.
     */
    public final void leftJoin(String tableName, String secondaryTableName, String tableField, String foreignField) {
        appendJoin(tableName, secondaryTableName, tableField, foreignField, JoinType.LEFT);
    }

    private void appendJoin(String tableName, String secondaryTableName, String tableField, String foreignField, JoinType joinType) {
        tableName = AppUtils.columnNamer.normalizeName(tableName);
        secondaryTableName = AppUtils.columnNamer.normalizeName(secondaryTableName);
        tableField = AppUtils.columnNamer.ensureRPrefix(tableField);
        foreignField = AppUtils.columnNamer.ensureRPrefix(foreignField);
        // A FROM with the first table is added only if the text does not yet contain "FROM"
        // (case-sensitive), so a series of joins shares a single FROM.
        if (!sql.toString().contains("FROM")) {
            appendClause("FROM", null)
                    .appendClause(tableName, null);

        }
        // Produces "<join text> S ON T.R_F = S.R_G", using the normalised names and the R-prefixed
        // fields.
        appendClause(joinType.getCharacter(), null)
                .appendClause(secondaryTableName, null)
                .appendClause("ON", null)
                .appendClause(tableName, null).appendClause(".", null).appendClause(tableField, null)
                .appendClause("=", null)
                .appendClause(secondaryTableName, null).appendClause(".", null).appendClause(foreignField, null);
    }

    public final void addParam(Object param) {
        params.add(param);
    }

    public final String getSql() {
        return sql.toString();
    }

    /**
     * Returns the internal list itself, so anything a caller adds becomes part of the statement's
     * parameters.
     */
    public final List<Object> getParams() {
        return params;
    }

    @Override
    public final String toString() {
        return sql.toString();
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the one-letter query type code derived from the statement's leading keyword.
     *
     * @return Query Type
     */
    public final String getType() {
        // The checks ignore case and run in order. Any other start, including empty text, counts
        // as "S", which SqlFactory.recordStatement does not record.
        if (Strings.CI.startsWith(sql.toString(), "INSERT")) { return "I"; }
        if (Strings.CI.startsWith(sql.toString(), "UPDATE")) { return "U"; }
        if (Strings.CI.startsWith(sql.toString(), "DELETE")) { return "D"; }
        if (Strings.CI.startsWith(sql.toString(), "RENAME")) { return "R"; }
        return "S";
    }
}
