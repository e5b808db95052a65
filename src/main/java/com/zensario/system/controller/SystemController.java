/*
 * Gathers server and storage statistics into one JSON object and renders it in the
 * SystemStatistics view. statistics records the startup time, app key and build time. It then adds
 * the usage and per-subdirectory sizes of the data and backup directories, followed by table and
 * index bytes from a SpaceReader chosen by database type. addDirectorySize adds a directory to an
 * array only when its size is positive.
 */
package com.zensario.system.controller;

import com.zensario.AppVersion;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.DatabaseType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.system.domain.DerbySpaceReader;
import com.zensario.system.domain.DirectoryUsage;
import com.zensario.system.domain.H2SpaceReader;
import com.zensario.system.domain.OracleSpaceReader;
import com.zensario.system.domain.SpaceReader;
import com.zensario.system.domain.SpaceSizes;
import com.zensario.system.domain.SqlServerSpaceReader;
import com.zensario.util.AppUtils;

import java.io.File;
import java.lang.management.ManagementFactory;

import org.apache.commons.io.FileUtils;

public class SystemController extends BaseController {
    /**
     * Shows system statistics in the SystemStatistics view
     *
     */
    public ViewResult statistics() {
        JsonObject object;

        (object = new JsonObject()).putLong("serverStartupTime", ManagementFactory.getRuntimeMXBean().getStartTime());
        object.putString("serverId", AppRegistry.getAppKey());
        object.putLong("buildTime", AppVersion.getBuildTime());

        File directory = Preference.DB_DIR.getDirectory();
        DirectoryUsage usage = new DirectoryUsage(directory);
        object.putString("dataDirectoryPath", usage.getPath());
        object.putFloat("dataUsage", usage.getUsage());

        // Each direct child of the data directory becomes an entry, and the log directory and
        // tomcat/temp under the home property are appended after them.
        object.putArray("directoryUsage", array -> {
            File[] files;

            // listFiles returns null when the path is not a readable directory, and then only the
            // two extra entries can appear.
            if ((files = directory.listFiles()) != null) {
                for (File file : files) {
                    addDirectorySize(array, file);
                }
            }

            addDirectorySize(array, Preference.LOG_DIRECTORY.getDirectory());
            addDirectorySize(array, new File(AppUtils.getHomeProperty() + "/tomcat/temp"));
        });

        File backupDirectory = Preference.BACKUP_DIR.getDirectory();
        DirectoryUsage backupUsage = new DirectoryUsage(backupDirectory);
        object.putString("backupDirectoryPath", backupUsage.getPath());
        object.putFloat("backupUsage", backupUsage.getUsage());

        object.putArray("backupDirectoryUsage", array -> {
            File[] files;

            // Unlike the data list, the backup list holds only the backup directory's own
            // children.
            if ((files = backupDirectory.listFiles()) != null) {
                for (File file : files) {
                    addDirectorySize(array, file);
                }
            }
        });

        DatabaseType type = ConnectionPool.getDatabaseType();
        SpaceReader spaceReader = null;

        // Only Oracle, SQL Server, H2 and Derby get a reader. For any other type spaceReader stays
        // null, and databaseUsage is left out of the result.
        if (type == DatabaseType.ORACLE) {
            spaceReader = new OracleSpaceReader();
        } else if (type == DatabaseType.MS_SQL) {
            spaceReader = new SqlServerSpaceReader();
        } else if (type == DatabaseType.H2) {
            spaceReader = new H2SpaceReader();
        } else if (type == DatabaseType.DERBY) {
            spaceReader = new DerbySpaceReader();
        }

        SpaceSizes sizes;

        // A null from measure likewise leaves out databaseUsage.
        if ((sizes = spaceReader == null ? null : spaceReader.measure()) != null) {
            object.putArray("databaseUsage", array -> {
                array.addObject(entry -> {
                    entry.putString("type", "TABLE");
                    entry.putLong("size", sizes.getTableBytes());
                });

                long indexBytes;

                // TABLE is always written, but INDEX only when its bytes exceed zero, so zero
                // index bytes give a one-entry array.
                if ((indexBytes = sizes.getIndexBytes()) > 0L) {
                    array.addObject(entry -> {
                        entry.putString("type", "INDEX");
                        entry.putLong("size", indexBytes);
                    });
                }
            });
        }

        return new ViewResult("SystemStatistics", object);
    }

    private static void addDirectorySize(JsonArray array, final File file) {
        long sizeOfDirectory;

        // The && order runs sizeOfDirectory only on existing directories. A plain file or a 0-byte
        // directory adds nothing, while a 2048-byte subdirectory adds {directory: its name, size:
        // 2048}.
        if (file.exists() && file.isDirectory() && (sizeOfDirectory = FileUtils.sizeOfDirectory(file)) > 0L) {
            array.addObject(object -> {
                object.putString("directory", file.getName());
                object.putLong("size", sizeOfDirectory);
            });
        }
    }
}
