/*
 * SQL operator fragments that Condition writes after a column name. Each "?" needs one bound
 * param, and Condition replaces the ${...} tokens before use.
 */
package com.zensario.model;

public enum ConditionType {
    BETWEEN("BETWEEN ? AND ?"),
    EQUAL("= ?"),
    GREATER("> ?"),
    GREATER_OR_EQUAL(">= ?"),
    /**
     * The ${column}, ${table} and ${condition} tokens are filled by addInSubquery.
     */
    IN_TABLE("IN (SELECT ${column} FROM ${table} ${condition})"),
    IN_VALUE("IN (${values})"),
    IS_NULL("IS NULL"),
    IS_NOT_NULL("IS NOT NULL"),
    LESS("< ?"),
    LESS_OR_EQUAL("<= ?"),
    LIKE("LIKE ?"),
    NOT_EQUAL("<> ?");

    private final String character;

    private ConditionType(String ch) {
        character = ch;
    }

    public final String getCharacter() {
        return character;
    }

}
