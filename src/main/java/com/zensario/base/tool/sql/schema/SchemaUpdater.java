/*
 * Compares the schema the module declares with the one read from the database and applies the
 * differences as SQL. The module's schema is the target: the database gains what it lacks and has
 * differing columns and indexes modified or dropped. Whole tables are never dropped. All
 * statements are collected first, then run one by one on a single pooled connection.
 */
package com.zensario.base.tool.sql.schema;

import com.zensario.AppType;
import com.zensario.base.ApplicationModule;
import com.zensario.base.tool.sql.ConnectionPool;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Brings the database schema in line with the schema of the
 * application module.
 *
 */
public class SchemaUpdater  {

    private static final Logger logger = Logger.getLogger(SchemaUpdater.class.getName());


    public final void updateSchema(ApplicationModule module) {

        // Modules of type BOOK_PLUS get no schema update.
        if (module.getAppType() == AppType.BOOK_PLUS){
            return;
        }

        List<String> changeStatements = new ArrayList<>();
        // The module's schema is the target; the database's current tables are read by the loader
        // matching the pool's type.
        DatabaseSchema thisSchema = module.loadSchema();

        DatabaseSchema preexistingSchema = new DatabaseSchema();
        SchemaReader schemaReader = SchemaReader.forDatabase(ConnectionPool.getDatabaseType());
        preexistingSchema.addTables(schemaReader.fetchTables());

        SchemaDiff diff = thisSchema.diff(preexistingSchema);
        for (SchemaChange change : diff.getChanges()) {

            if (change instanceof TableDropped) {
                // Tables missing from the module's schema are never dropped
                continue;
            }

            String sql = change.toSql(ConnectionPool.getDatabaseType());
            if (sql != null) {
                // A change may return several statements joined by semicolons; each piece runs as
                // its own statement, and a null result adds nothing.
                changeStatements.addAll(Arrays.asList(sql.split(";")));
            }
        }

        if (!changeStatements.isEmpty()) {

            Connection conn = null;
            try {

                conn = ConnectionPool.acquireConnection();

                for (String pSql : changeStatements) {

                    // A failing statement is logged and the rest still run, so one error can leave
                    // the schema partly updated.
                    try (Statement stmt = conn.createStatement()) {

                        logger.info("Update DB Schema: " + pSql);
                        stmt.execute(pSql);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                // Runs whether or not the statements succeed; conn is still null if acquiring it
                // threw.
                ConnectionPool.releaseConnection(conn);
            }
        }

    }
}
