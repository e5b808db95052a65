package com.zensario.base.tool.backup;

import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

public class UploadRestore {

    private static final Logger logger = Logger.getLogger(UploadRestore.class.getName());

    private final ExecutorService executor;

    public UploadRestore(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Submits a no-op task to the shared executor; BackupRestorer waits for it to finish.
     */
    public final void startUpload() {
        logger.info("Upload restore is started");

        Runnable r = new Runnable() {

            @Override
            public void run() {
            }
        };

        executor.execute(r);
    }

}
