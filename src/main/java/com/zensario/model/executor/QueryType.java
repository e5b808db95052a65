/*
 * Lists the statement kinds and their one-letter codes, the same codes that
 * StatementBuilder.getType produces.
 */
package com.zensario.model.executor;

import org.apache.commons.lang3.Strings;

public enum QueryType {
    INSERT("I"),
    UPDATE("U"),
    DELETE("D"),
    RENAME("R"),
    SELECT("S");

    private final String code;

    QueryType(String code) {
        this.code = code;
    }

    /**
     * Case-sensitive linear search over the constants. A null, lowercase or unknown code returns
     * null.
     */
    public static QueryType getType(String value) {
        for (var it : QueryType.values()) {
            if (Strings.CS.equals(it.code, value)) {
                return it;
            }
        }
        return null;
    }
}
