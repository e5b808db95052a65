package com.zensario.backup;

import com.zensario.base.domain.Preference;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.util.FileOps;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Backup helper
 */
public final class BackupHelper {

    /**
     * Filled once in the static block below and only read afterward.
     */
    private static final Set<String> EXCLUDED_TABLES;

    // Tables that are never backed up
    static {
        EXCLUDED_TABLES = new HashSet<>();
        EXCLUDED_TABLES.add("R_BACKUP");
        EXCLUDED_TABLES.add("R_EVENT");
        EXCLUDED_TABLES.add("R_EXPORT_FILE");
        EXCLUDED_TABLES.add("R_LOGIN");
        EXCLUDED_TABLES.add("R_MAIL");
        EXCLUDED_TABLES.add("R_USER_TOKEN");
        EXCLUDED_TABLES.add("R_VISIT");
    }

    public static boolean isBackupTable(String tableName) {
        if (EXCLUDED_TABLES.contains(tableName)) {
            return false;
        }
        // Of the chapter element tables, only those ending in _L or _R are backed up
        if (tableName.startsWith("R_CHAPTER_ELEMENT") && !tableName.endsWith("_L") && !tableName.endsWith("_R")) {
            return false;
        }
        return true;
    }

    /**
     * Used to pick the second argument to writeTable.
     */
    public static boolean isNotChapterElement(String tableName) {
        return !tableName.startsWith("R_CHAPTER_ELEMENT");
    }

    public static String formatYearMonth(int year, int month) {
        // Produces the "yyyy/mm" form that getYear and getMonth parse; for example, (2020, 3)
        // gives "2020/03".
        return String.format("%d/%02d", year, month);
    }

    /**
     * Retrieves the total size of the backup directory
     * @return The current size of the backup directory in bytes
     */
    public static long getDirectorySize(BackupType type, String name) {
        // Every type other than UPLOAD maps to the "table" directory.
        File tablePath = Preference.DB_DIR.getDirectory(String.format("remote_backup/%s/%s", type == BackupType.UPLOAD ? "upload" : "table", name), false);
        // A missing directory counts as size 0.
        return tablePath.exists() ? FileUtils.sizeOfDirectory(tablePath) : 0;
    }

    /**
     * Updates or creates a backup entry
     */
    public static JsonObject saveBackup(Backup backup, BackupType type, String name, long now) {
        return saveBackup(backup, type, name, now, 0);
    }

    /**
     * Updates or creates a backup entry
     * @param backup        Existing backup record (null for new)
     * @param type          Type of the backup
     * @param name          Specific identifier (table name or upload month)
     * @param now           The backup timestamp (epoch milliseconds)
     * @param updated       Size to add to the stored backup size
     * @return              JsonObject representing the saved backup
     */
    public static JsonObject saveBackup(Backup backup, BackupType type, String name, long now, long updated) {
        if (backup == null) {
            // On creation, updated becomes the initial size.
            backup = Backup.create(name, type, now, updated);
            backup.insert();
        } else {
            // Update the existing record
            backup.setLastBackupTime(now);
            backup.addSize(updated);
            backup.save();
        }
        return backup.toJson(JsonMode.SIMPLE);
    }

    public static int parseIndex(String tableName) {
        // Strips the prefix, the suffixes and the underscores. For example,
        // "R_CHAPTER_ELEMENT_3_L" gives "3", and a bare "R_CHAPTER_ELEMENT" gives index 0. Any
        // other text left over makes parseInt throw.
        String str = tableName.replace("R_CHAPTER_ELEMENT", "").replace("_R", "").replace("_L", "").replace("_", "");
        return StringUtils.isBlank(str) ? 0 : Integer.parseInt(str);
    }

    public static List<JsonObject> readValues(String fileName) {
        List<JsonObject> rawValues = new ArrayList<>();
        File tablePath = Preference.DB_DIR.getDirectory("remote_backup/table/" + fileName);
        // Only .json files are read; the "values" objects from all of them are collected into one
        // list.
        FileOps.forEachFile(tablePath.listFiles(), file -> {
            if (file.getName().endsWith(".json")) {
                JsonParser parser = new JsonParser(file);
                JsonObject fileValues = parser.parseObject();
                fileValues.forEachObject("values", rawValues::add);
            }
        });
        return rawValues;
    }

}
