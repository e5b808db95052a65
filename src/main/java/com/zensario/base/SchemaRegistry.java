/*
 * Collects the tables of every registered module into one shared DatabaseSchema held by an eagerly
 * created singleton. Each registerSchema call parses the module's schema XML and adds its tables,
 * skipping BOOK_PLUS modules and failing when a module has no schema file.
 */
package com.zensario.base;

import com.zensario.AppType;
import com.zensario.base.tool.sql.schema.DatabaseSchema;
import com.zensario.base.tool.sql.schema.SchemaXmlReader;

import java.io.InputStream;

public final class SchemaRegistry {
	private static SchemaRegistry instance = new SchemaRegistry();
	public static SchemaRegistry getInstance() { return instance; }
	
	private final DatabaseSchema schema = new DatabaseSchema();
	
	private SchemaRegistry() {}
	
	public final void registerSchema(ApplicationModule appModule) {
		//Book+ module does not have its own schema. 
		if(appModule.getAppType() == AppType.BOOK_PLUS) return;
		
		InputStream is;
		// Any other module without a schema resource stops registration with a RuntimeException.
		if((is = appModule.getSchemaStream())!=null) {
			schema.addTables(new SchemaXmlReader().parseTables(is));
		} else {
			throw new RuntimeException(appModule.getClass().getSimpleName() + "' schema file is not correct");
		}
	}
	
	public final DatabaseSchema getSchema() {
		return schema;
	}
	
}
