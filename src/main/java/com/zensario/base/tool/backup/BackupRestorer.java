/*
 * Restores application data from backups in a fixed order: the upload folder copy when requested,
 * then the base restore for Derby, then the database replay. The upload and base steps receive a
 * shared executor and may do their work in the background. The method returns only after that pool
 * has shut down and terminated, even when a step fails. Any exception from the steps is rethrown
 * wrapped in RuntimeException.
 */
package com.zensario.base.tool.backup;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.DatabaseType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupRestorer {


    private static final Logger logger = Logger.getLogger(BackupRestorer.class.getName());

    public static void restore(boolean copyUpdates) {
        // Pool for this restore's background tasks, which is shut down when the restore finishes.
        ExecutorService executor = Executors.newCachedThreadPool();
        try {
            if (copyUpdates) {
                new UploadRestore(executor).startUpload();
            }
            DatabaseType dbType = ConnectionPool.getDatabaseType();
            if (dbType == DatabaseType.DERBY) {
                new BaseRestore(executor).restore();
            }
            new DatabaseRestore().restore(dbType);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            executor.shutdown();

            // Wait until all files are restored
            while (!executor.isTerminated()) {
                try {
                    // Polls in one-second slices, logging a warning each time tasks are still
                    // running, and leaves the loop once every submitted task has finished.
                    boolean restoreFinished = executor.awaitTermination(1, TimeUnit.SECONDS);
                    if (!restoreFinished) {
                        logger.log(Level.WARNING, "Timed out waiting for files to restore");
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

        }
    }
}
