/*
 * Holds one primary-key or foreign-key metadata row. Its KeyType decides which map entries supply
 * the constraint and column names and how the key is described.
 */
package com.zensario.api.domain;

import java.util.HashMap;
import java.util.Map;

// 键信息
final class KeyInfo {
    private final KeyType type;
    private final Map<String, Object> values = new HashMap<>();

    public KeyInfo(KeyType type) {
        this.type = type;
    }

    final KeyType getType() {
        return type;
    }

    // 获取约束名称
    final String getConstraintName() {
        // Any type other than PK reads the foreign-key entries.
        if (type == KeyType.PK) {
            return getValue("PK_NAME");
        }
        return getValue("FK_NAME");
    }

    // 获取列名
    final String getColumnName() {
        // PK rows read COLUMN_NAME; all other types read FKCOLUMN_NAME.
        if (type == KeyType.PK) {
            return getValue("COLUMN_NAME");
        }
        return getValue("FKCOLUMN_NAME");
    }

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

    // 设置值
    final void setValue(String key, Object value) {
        values.put(key, value);
    }

    // 描述
    public final String describe() {
        // For a PK this gives the constraint name. For an FK it gives, for example,
        // "fk_a(users#ID)", built from FK_NAME, PKTABLE_NAME and PKCOLUMN_NAME. Any other type
        // gives "".
        if (type == KeyType.PK) {
            return String.format("%s", getValue("PK_NAME"));
        } else if (type == KeyType.FK) {
            return String.format("%s(%s#%s)", getValue("FK_NAME"), getValue("PKTABLE_NAME"), getValue("PKCOLUMN_NAME"));
        } else {
            return "";
        }
    }

    @Override
    public final String toString() {
        // TableInfo.computeHash appends this string, so changing its format changes every table
        // hash.
        return type + values.toString();
    }
}
