/*
 * Holds one row of index metadata as a map and reads the index and column names from it as
 * strings.
 */
package com.zensario.api.domain;

import java.util.HashMap;
import java.util.Map;

// 索引信息
final class IndexInfo {
    private final Map<String, Object> values = new HashMap<>();

    // 获取索引名称
    public final String getIndexName() {
        return getValue("INDEX_NAME");
    }

    // 获取列名
    final String getColumnName() {
        return getValue("COLUMN_NAME");
    }

    /**
     * A missing or null value gives "", not null, so callers can compare without null checks.
     * Values that are not strings go through String.valueOf, so Integer 3 becomes "3".
     */
    private String getValue(String key) {
        Object value;
        if ((value = values.get(key)) == null) {
            return "";
        }
        if (value instanceof String) {
            return (String) value;
        }
        return String.valueOf(value);
    }

    final void setValue(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public final String toString() {
        return values.toString();
    }
}
