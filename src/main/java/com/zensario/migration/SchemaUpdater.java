/*
 * Brings a live database in line with an application's schema. The tables on the connection are
 * read by the reader for its detected database type and diffed against the app's loaded schema.
 * Each change is then turned into SQL for that type, and the statements run one by one on the
 * caller's connection. Apps of type BOOK_PLUS are left untouched.
 */
package com.zensario.migration;

import com.zensario.AppType;
import com.zensario.base.ApplicationModule;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.DatabaseType;
import com.zensario.base.tool.sql.schema.DatabaseSchema;
import com.zensario.base.tool.sql.schema.SchemaReader;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchemaUpdater {

    /** The Constant logger. */
    private static final Logger logger = Logger.getLogger(SchemaUpdater.class.getName());

    public SchemaUpdater() {
    }

    public final void applySchemaUpdates(final ApplicationModule app, final Connection connection) {
        if (app.getAppType() == AppType.BOOK_PLUS) {
            return;
        }
        List<String> updateSql = new ArrayList<>();
        DatabaseSchema schemaNew = app.loadSchema();
        DatabaseSchema schemaOld = new DatabaseSchema();
        DatabaseType databaseType = ConnectionPool.detectDatabaseType(connection);
        schemaOld.addTables(SchemaReader.forDatabase(databaseType).readTables(connection));
        schemaNew.diff(schemaOld).getChanges().forEach(t -> {
            // A change with no SQL for this database type yields null and is skipped.
            String sql = t.toSql(databaseType);
            if (sql != null) {
                // Split drops trailing empty strings, so "A;B;" yields just the two statements A
                // and B.
                updateSql.addAll(Arrays.asList(sql.split(";")));
            }
        });

            if (!updateSql.isEmpty()) {
                try {
                    // execute all statements but the index creation ones
                    for (String sql : updateSql) {
                        if (!sql.startsWith("CREATE INDEX"))
                            try (Statement stmt = connection.createStatement()) {
                                System.out.println("Update DB Schema: " + sql);
                                stmt.execute(sql);
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, e.getMessage(), e);
                            }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
    }
}
