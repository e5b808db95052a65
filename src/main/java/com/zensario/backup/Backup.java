package com.zensario.backup;

import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Backup entity
 */
public class Backup extends Model {

    private String name;
    private BackupType type;
    private long size;
    private Timestamp lastBackupTime;

    /**
     * Matches on both name and type, since the same name may exist under several types.
     */
    public static Backup find(String name, BackupType type) {
        return ModelQueries.findOne(Backup.class, condition -> {
            condition.addEqual("R_NAME", name);
            condition.addEqual("R_TYPE", type);
        });
    }

    public static Backup create(String name, BackupType type, long lastBackupTime, long size) {
        Backup backup = new Backup();
        backup.name = name;
        backup.type = type;
        backup.size = size;
        backup.lastBackupTime = new Timestamp(lastBackupTime);
        return backup;
    }

    /**
     * Retrieves a map of last backup times
     * @return Map containing last backup times keyed by backup name
     */
    public static Map<String, Long> getLastBackupTimes(BackupType type) {
        Map<String, Long> timeMap = new HashMap<>();
        // Names are unique within a type in the shown queries; a duplicate name keeps the last row
        // read.
        ModelQueries.forEach(Backup.class, condition -> condition.addEqual("R_TYPE", type),
                backup -> timeMap.put(backup.name, backup.getLastBackupTime()));
        return timeMap;
    }

    public static Map<String, Backup> mapByName(BackupType type) {
        Map<String, Backup> timeMap = new HashMap<>();
        ModelQueries.forEach(Backup.class, condition -> condition.addEqual("R_TYPE", type),
                backup -> timeMap.put(backup.name, backup));
        return timeMap;
    }

    /**
     * @return Last backup time elapsed from January 1, 1970 UTC
     */
    public long getLastBackupTime() {
        // Throws NullPointerException when no backup time is stored.
        return lastBackupTime.getTime();
    }

    /**
     * Sets last backup time
     * @param time Time in milliseconds elapsed from January 1, 1970 UTC
     */
    public final void setLastBackupTime(long time) {
        this.lastBackupTime = new Timestamp(time);
    }

    /**
     * @return Year part of backup name, "yyyy/mm"
     */
    public int getYear() {
        // Only UPLOAD names follow the "yyyy/mm" form; for example, "2020/03" gives 2020.
        if (type != BackupType.UPLOAD) {
            throw new IllegalStateException();
        }
        int pos = name.indexOf("/");
        return Integer.parseInt(name.substring(0, pos));
    }

    /**
     * @return Month part of backup name, "yyyy/mm"
     */
    public int getMonth() {
        if (type != BackupType.UPLOAD) {
            throw new IllegalStateException();
        }
        int pos = name.indexOf("/");
        // Integer.parseInt accepts a leading zero, so "03" gives 3.
        return Integer.parseInt(name.substring(pos + 1));
    }

    /**
     * @return The stored size of this backup in bytes
     */
    public long getSize() {
        return size;
    }

    // Adds the given number of bytes to the stored size
    public final void addSize(long updated) {
        size += updated;
    }

    /**
     * Recalculates the size from the backup directory.
     * @return {@code true} if the size changed
     */
    public final boolean refreshSize() {
        long oldSize = size;
        size = BackupHelper.getDirectorySize(type, name);
        if (oldSize == size) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the last backup was taken after the backup's year and month ended
     * @return {@code true} if the last backup is later than the backup's month. {@code false} otherwise.
     */
    public final boolean isBackedUpAfterMonth() {
        // Only UPLOAD names can be parsed into a year and month.
        if (type != BackupType.UPLOAD) {
            throw new IllegalStateException();
        }
        if (lastBackupTime == null) {
            return false;
        }
        Calendar thisMonth = new GregorianCalendar();
        thisMonth.setTimeInMillis(getLastBackupTime());
        // Returns false when the last backup's year is not later than the name's year and its
        // month number is not later than the name's month. The year and month are compared
        // separately, so a backup in 2021/01 for name 2020/05 still returns true.
        if (thisMonth.get(Calendar.YEAR) <= getYear() && thisMonth.get(Calendar.MONTH) + 1 <= getMonth()) {
            return false;
        }
        return true;
    }

    @Override
    public JsonObject toJson(JsonMode mode) {
        return JsonConverter.buildObject(obj -> {
            obj.putString("name", name);
            obj.putEnum("type", type);
            if (lastBackupTime != null) {
                obj.putLong("lastBackupTime", lastBackupTime.getTime());
            }
            // Non-upload backups report the current directory size
            obj.putLong("size", type == BackupType.UPLOAD ? size : BackupHelper.getDirectorySize(type, name));
        });
    }

}
