/*
 * Collects schema changes in the order they are added. getChanges returns the live list, so
 * callers see that order and can alter it.
 */
package com.zensario.base.tool.sql.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Data holder for schema reconciliation deltas
 *
 */
public final class SchemaDiff {

    private final List<SchemaChange> changes;

    public SchemaDiff() {
        this.changes = new ArrayList<>();
    }

    public final void addChange(final SchemaChange pChange) {
        changes.add(pChange);
    }

    public final List<SchemaChange> getChanges() {
        return changes;
    }

}
