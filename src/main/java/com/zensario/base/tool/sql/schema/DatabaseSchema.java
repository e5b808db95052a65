/*
 * Holds table definitions keyed by name and compares two such sets. addTables fills a
 * LinkedHashMap, so getTables and diff walk tables in the order they were added. diff treats this
 * schema as the target and its argument as the current state. It returns a SchemaDiff listing what
 * to add, drop or modify in the argument: tables, columns and indexes found only here, only there,
 * or differing.
 */
package com.zensario.base.tool.sql.schema;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.DatabaseType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Strings;

/**
 * Aggregator for tables that represent the loaded schema.
 *
 */
public final class DatabaseSchema {

    private final Map<String, TableDefinition> tables;

    public DatabaseSchema() {
        this.tables = new LinkedHashMap<>();
    }

    /**
     * Returns the map's live values view, so tables added later by addTables show up in it too.
     */
    public final Collection<TableDefinition> getTables() {
        return tables.values();
    }

    public final TableDefinition getTable(final String pName) {
        return tables.get(pName);
    }

    /**
     * An entry whose key is already present replaces the earlier definition, as putAll does.
     */
    public final void addTables(final Map<String, TableDefinition> pTables) {
        tables.putAll(pTables);
    }

    /**
     * For each table here that the other schema also has, changes are recorded in this order:
     * column adds and modifications, column drops, index adds and changes, then index drops. A
     * table the other schema lacks yields one TableAdded. Tables found only in the other schema
     * are reported as TableDropped after every table here has been handled.
     */
    public final SchemaDiff diff(final DatabaseSchema pOther) {

        SchemaDiff diff = new SchemaDiff();

        for (TableDefinition localTable : tables.values()) {

            if (pOther.tables.containsKey(localTable.getName())) {

                TableDefinition otherTable = pOther.tables.get(localTable.getName());

                for (Column localCol : localTable.getColumns()) {

                    Column otherCol = otherTable.getColumn(localCol.getName());

                    if (otherCol == null) {

                        diff.addChange(new AddColumn(localTable, localCol));
                    } else {

                        if (localCol.differsFrom(otherCol)) {

                            // When the column change needs its indexes rebuilt, every index of
                            // this table that covers the column is dropped first, then the column
                            // is modified, then the same indexes are added back, so the
                            // modification runs while none of them exists.
                            if (localCol.requiresIndexRebuild(otherCol)) {

                                List<IndexDefinition> idxToAddBack = new ArrayList<>();
                                for (IndexDefinition idx : localTable.getIndexes()) {

                                    if (idx.hasColumn(localCol.getName())) {
                                        idxToAddBack.add(idx);
                                    }
                                }

                                for (IndexDefinition idx : idxToAddBack) {
                                    diff.addChange(new DropIndexChange(localTable, idx));
                                }

                                diff.addChange(new ModifyColumn(localTable, localCol, otherCol));

                                for (IndexDefinition idx : idxToAddBack) {
                                    diff.addChange(new AddIndexChange(localTable, idx));
                                }

                            } else {
                                diff.addChange(new ModifyColumn(localTable, localCol, otherCol));
                            }
                        }
                    }
                }

                // Columns the other table has but this one lacks become drops; the change still
                // refers to this side's table.
                for (Column otherCol : otherTable.getColumns()) {

                    Column localCol = localTable.getColumn(otherCol.getName());

                    if (localCol == null) {
                        diff.addChange(new DropColumn(localTable, otherCol));
                    }

                }

                // Look for indexes being added
                for (IndexDefinition thisIndx : localTable.getIndexes()) {

                    IndexDefinition matchingIdx = otherTable.getIndex(thisIndx.getName());

                    if (matchingIdx == null) {

                        // A missing index is not added when one of the other table's constraints
                        // already matches it, as decided by matchesIndex.
                        boolean ignore = false;

                        for (Constraint con : otherTable.getConstraints()) {

                            if (con.matchesIndex(thisIndx)) {
                                ignore = true;
                                break;
                            }
                        }

                        if (!ignore) {
                            diff.addChange(new AddIndexChange(localTable, thisIndx));
                        }

                        continue;
                    }

                    // ChangeIndexChange receives the other side's index before this side's.
                    if (thisIndx.isDifferentFrom(matchingIdx)) {
                        diff.addChange(new ChangeIndexChange(localTable, matchingIdx, thisIndx));
                    }
                }

                // Look for indexes being dropped
                for (IndexDefinition otherIndex : otherTable.getIndexes()) {

                    boolean dropTheIndex = true;
                    String indexName = otherIndex.getName();

                    // On H2, an index whose name contains PRIMARY_KEY in any letter case is kept
                    // even when this table lacks it. The check reads the pool's database type, not
                    // anything in either schema.
                    if (DatabaseType.H2 == ConnectionPool.getDatabaseType() && Strings.CI.contains(indexName, "PRIMARY_KEY")) {
                        dropTheIndex = false;
                    }

                    if (dropTheIndex) {

                        IndexDefinition localIndex = localTable.getIndex(otherIndex.getName());

                        if (localIndex == null) {
                            diff.addChange(new DropIndexChange(localTable, otherIndex));
                        }
                    }
                }

            } else {
                diff.addChange(new TableAdded(localTable));
            }
        }

        for (TableDefinition otherTable : pOther.tables.values()) {

            if (!tables.containsKey(otherTable.getName())) {
                diff.addChange(new TableDropped(otherTable));
            }
        }

        return diff;
    }

}
