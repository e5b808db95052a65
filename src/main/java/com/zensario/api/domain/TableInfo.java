/*
 * Collects one table's metadata rows: columns, keys and indexes. Key and index lookups filter by
 * column name. sortKeysAndIndexes puts keys and indexes in a fixed order. computeHash then digests
 * the string forms of all three lists, so tables with equal metadata in equal order give equal
 * hashes.
 */
package com.zensario.api.domain;

import com.zensario.base.tool.security.Hasher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

// 表信息
final class TableInfo {
    private final String name;
    private final List<ValueMap> columns;
    private final List<KeyInfo> keys;
    private final List<IndexInfo> indexes;

    TableInfo(String name) {
        this.columns = new ArrayList<>();
        this.keys = new ArrayList<>();
        this.indexes = new ArrayList<>();
        this.name = name;
    }

    final String getName() {
        return name;
    }

    final List<ValueMap> getColumns() {
        return columns;
    }

    final void addColumn(ValueMap column) {
        columns.add(column);
    }

    final void addKey(KeyInfo key) {
        keys.add(key);
    }

    final List<KeyInfo> findKeysByColumn(String columnName) {
        // Builds a new list on each call; it is empty when no key names the column.
        return keys.stream().filter(k -> k.getColumnName().equals(columnName)).collect(Collectors.toList());
    }

    final void addIndex(IndexInfo index) {
        indexes.add(index);
    }

    final List<IndexInfo> findIndexesByColumn(String columnName) {
        return indexes.stream().filter(idx -> idx.getColumnName().equals(columnName)).collect(Collectors.toList());
    }

    // 排序
    final void sortKeysAndIndexes() {
        // PK entries come before all other types, and entries of the same type are ordered by
        // constraint name. For example, FK fk_b, PK pk and FK fk_a sort to pk, fk_a, fk_b.
        keys.sort((k1, k2) -> {
            if (k1.getType() != k2.getType()) {
                if (k1.getType() == KeyType.PK) {
                    return -1;
                }
                return 1;
            }
            return k1.getConstraintName().compareTo(k2.getConstraintName());
        });
        indexes.sort(Comparator.comparing(IndexInfo::getIndexName));
    }

    // 计算Hash值
    final String computeHash() {
        // The result depends on list order. Keys and indexes need sortKeysAndIndexes first for a
        // stable hash, while columns keep the order in which they were added.
        StringBuilder sb = new StringBuilder();
        for (ValueMap column : columns) {
            sb.append(column);
        }
        for (KeyInfo key : keys) {
            sb.append(key);
        }
        for (IndexInfo index : indexes) {
            sb.append(index);
        }
        return Hasher.digest(sb.toString());
    }
}
