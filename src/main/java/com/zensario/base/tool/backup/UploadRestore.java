package com.zensario.base.tool.backup;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.scheduler.SafeTask;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class UploadRestore {

    private static final Logger logger = Logger.getLogger(UploadRestore.class.getName());

    private final ExecutorService executor;

    public UploadRestore(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Submits to the shared executor a task that copies the upload directory from the backup
     * location into the database directory; BackupRestorer waits for it to finish.
     */
    public final void startUpload() {
        logger.info("Upload restore is started");

        Runnable r = new SafeTask() {

            @Override
            public final void execute() {
                File src = Preference.BACKUP_DIR.getDirectory("upload");
                File dst = Preference.DB_DIR.getDirectory("upload");

                try {
                    // Existing files with the same names are overwritten; files found only in the
                    // destination stay.
                    FileUtils.copyDirectory(src, dst);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };

        executor.execute(r);
    }

}
