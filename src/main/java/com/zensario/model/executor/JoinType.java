package com.zensario.model.executor;

/**
 * The kinds of join StatementBuilder writes, with their SQL keywords.
 */
public enum JoinType {
    INNER("INNER JOIN"),
    LEFT("LEFT JOIN");

    /**
     * The SQL keyword written for the join, e.g. "LEFT JOIN".
     */
    private final String character;

    JoinType(String character) {
        this.character = character;
    }

    public final String getCharacter() {
        return character;
    }
}
