/*
 * Returns LIST-mode JSON for the database tables whose names start with the case-sensitive prefix
 * "R_". The tables are read through the schema reader for the pool's database type. Output order
 * follows the iteration order of the map that fetchTables returns.
 */
package com.zensario.query.controller;

import com.zensario.base.controller.BaseController;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.schema.SchemaReader;
import com.zensario.base.tool.sql.schema.TableDefinition;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;

import java.util.Map;

public class SchemaController extends BaseController {

	public JsonArray getSchemas() {
		Map<String, TableDefinition> tables = SchemaReader.forDatabase(ConnectionPool.getDatabaseType()).fetchTables();
		JsonArray root = new JsonArray();
		tables.values().forEach(table -> {
			if (table.getName().startsWith("R_")) {
				root.addValue(table.toJson(JsonMode.LIST));
			}
		});
		return root;
	}

}
