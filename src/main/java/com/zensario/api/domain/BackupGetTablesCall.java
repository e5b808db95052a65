/*
 * Lists every table in the registered schema, sorted by name, as a JSON array under "tables", with
 * each table written in its SIMPLE JSON form. The schema is read fresh from the registry singleton
 * on each call.
 */
package com.zensario.api.domain;

import com.zensario.base.SchemaRegistry;
import com.zensario.base.tool.sql.schema.TableDefinition;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;

import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

/**
 * Backup tables api
 */
public class BackupGetTablesCall extends ApiRequestHandler {

    @Override
    public void execute() {
        putValue(
                "tables",
                JsonConverter.buildArray(
                    array -> {
                        final Collection<TableDefinition> tables = SchemaRegistry.getInstance().getSchema().getTables();
                        // Sorting by name gives the array a stable order that does not depend on
                        // the order of the schema's table collection.
                        for (TableDefinition table : tables.stream().sorted(Comparator.comparing(TableDefinition::getName)).collect(Collectors.toList())) {
                            array.addValue(table.toJson(JsonMode.SIMPLE));
                        }
                    }
                ));
    }

}
