/*
 * Lets administrators see and then delete a fixed set of data subdirectories and database tables.
 * inspect submits a background FileSystemClearWork that walks both allow-lists. It records each
 * directory that exists, with its size, and each table that is present in the live database but
 * absent from the registered application schema. The list is exposed only once the work completes.
 * remove takes one such item by type and name and repeats the same checks before deleting the
 * directory tree or dropping the table; resolveDirectory and loadSchema are shared by both paths.
 */
package com.zensario.app.controller;

import com.zensario.base.SchemaRegistry;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.schema.DatabaseSchema;
import com.zensario.base.tool.sql.schema.SchemaReader;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.executor.UpdateExecutor;
import com.zensario.work.Work;
import com.zensario.work.WorkManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;

public class FileSystemClearController extends BaseController {

    private static final Logger logger = Logger.getLogger(FileSystemClearController.class.getName());

    // 允许清理的目录名
    static final Set<String> clearableDirectories = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("lucene", "update", "temp", "content")));

    // 允许清理的数据表
    static final Set<String> clearableTables = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("R_INDEX_ITEM", "R_INDEX_LOG", "R_INDEX_TOKEN", "R_MEMO", "R_MEMO_R", "R_TRANSLATE", "R_TRANSLATE_MEMORY")));

    @AccessControl2(roles = Role.ADMIN)
    public JsonObject inspect() {
        // The scan runs as background work. The returned object comes from the work manager, and
        // decorateJson attaches the item list only after the work has finished.
        return WorkManager.instance.submit(new FileSystemClearWork());
    }

    @AccessControl2(roles = Role.ADMIN)
    @SneakyThrows
    public void remove(JsonObject object) {
        String type = object.getString("type");
        String name = object.getString("name");
        // For directories, the name must be on the allow-list or resolveDirectory throws. A
        // directory that no longer exists is a silent no-op, so repeating a removal does not fail.
        if ("DIRECTORY".equals(type)) {
            File directory = resolveDirectory(name);
            if (directory.exists()) {
                // Deletes the whole tree, contents included, not just the empty directory.
                FileUtils.deleteDirectory(directory);
                logger.info("directory(" + directory.getAbsolutePath() + ")_removed_by_" + currentUser());
            }
            return;
        }
        if ("TABLE".equals(type)) {
            // The name is concatenated straight into the DROP statement below, so only these seven
            // fixed names can reach the SQL.
            if (!clearableTables.contains(name)) {
                throw new IllegalArgumentException("unsupported_table");
            }
            // A table declared in the registered application schema is refused even if it appears
            // on the allow-list.
            if (isSchemaTable(name)) {
                throw new IllegalStateException("schema_table_cannot_be_removed");
            }
            // Reads the tables actually present in the database, not the registry, so a table that
            // was already dropped is detected and skipped.
            DatabaseSchema schema = loadSchema();
            if (schema.getTable(name) == null) {
                new JsonObject("removed", Boolean.FALSE);
            } else {
                UpdateExecutor.executeUpdate("DROP TABLE " + name);
                logger.info("table(" + name + ")_removed_by_" + currentUser());
                new JsonObject("removed", Boolean.TRUE);
            }
            return;
        }
        // Any type other than DIRECTORY or TABLE, including a missing one, ends here.
        throw new IllegalArgumentException("unsupported_clear_target");
    }

    @SneakyThrows
    static File resolveDirectory(String directoryName) {
        // The allow-list check runs first, so only the four listed names are ever resolved against
        // the data root.
        validateDirectory(directoryName);
        // Both paths are canonicalized so that symlinks and ".." are resolved before the parent
        // comparison. For example, "temp" becomes root/temp and passes, while a "temp" symlink
        // pointing elsewhere canonicalizes outside root and is rejected.
        File root = Preference.DB_DIR.getDirectory().getCanonicalFile();
        File target = new File(root, directoryName).getCanonicalFile();
        // 目标必须是数据目录的直接子目录
        if (target.getParentFile() == null || !target.getParentFile().equals(root)) {
            throw new IllegalArgumentException("invalid_directory");
        }
        return target;
    }

    private static void validateDirectory(String directoryName) {
        if (!clearableDirectories.contains(directoryName)) {
            throw new IllegalArgumentException("unsupported_directory");
        }
    }

    private static boolean isSchemaTable(String tableName) {
        DatabaseSchema schema = SchemaRegistry.getInstance().getSchema();
        return schema.getTable(tableName) != null;
    }

    /**
     * Builds a fresh schema from the reader for the current database type on every call. Each
     * inspect and remove therefore sees the database as it is at that moment.
     */
    static DatabaseSchema loadSchema() {
        DatabaseSchema schema = new DatabaseSchema();
        schema.addTables(SchemaReader.forDatabase(ConnectionPool.getDatabaseType()).fetchTables());
        return schema;
    }

    /**
     * Background job behind inspect. doWork fills items and reports progress, and decorateJson
     * publishes items once the job is complete.
     */
    static class FileSystemClearWork extends Work {

        /**
         * Written only by doWork and read by decorateJson after completion.
         */
        private final JsonArray items = new JsonArray();

        @Override
        protected final void doWork() {
            // The total is 4 directories + 7 tables = 11 steps. advance is called once per
            // candidate whether or not it is listed, so progress always reaches the total.
            setTotal(clearableDirectories.size() + clearableTables.size());
            for (String name : clearableDirectories) {
                File directory = resolveDirectory(name);
                if (directory.exists() && directory.isDirectory()) {
                    JsonObject item = new JsonObject();
                    item.putString("type", "DIRECTORY");
                    item.putString("name", name);
                    item.putString("target", directory.getAbsolutePath());
                    // Recursive size in bytes of everything under the directory.
                    item.putLong("size", FileUtils.sizeOfDirectory(directory));
                    items.addValue(item);
                }
                advance();
            }
            DatabaseSchema schema = loadSchema();
            for (String name : clearableTables) {
                // Applies the same two conditions that remove enforces, so every listed table can
                // actually be dropped.
                if (schema.getTable(name) != null && !isSchemaTable(name)) {
                    JsonObject item = new JsonObject();
                    item.putString("type", "TABLE");
                    item.putString("name", name);
                    item.putString("target", name);
                    items.addValue(item);
                }
                advance();
            }
        }

        @Override
        protected final JsonObject decorateJson(JsonObject object) {
            // A partially filled list is never returned while the scan is still running.
            if (isCompleted()) {
                object.putValue("items", items);
            }
            return object;
        }

        /**
         * Private, so only the enclosing controller's inspect creates this work.
         */
        private FileSystemClearWork() {
            super();
        }
    }
}
