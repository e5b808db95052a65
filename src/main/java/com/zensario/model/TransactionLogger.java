/*
 * log puts rows on an unbounded queue, and the one thread started in the static block takes them
 * and writes each to the current CsvWriter under logLock. All of it runs only when
 * ConnectionPool.isInternalDatabase() holds; otherwise no thread starts, no file opens and log
 * drops rows. terminate queues a sentinel that ends the thread, which then flushes, closes the
 * writer and sets finished. rotateLog waits for the queue to drain and swaps the writer under the
 * same lock.
 */
package com.zensario.model;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.backup.BackupJob;
import com.zensario.base.tool.csv.CsvWriter;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.apache.commons.lang3.Strings;

/**
 * Writes queued transaction rows to a log file in the backup directory on a background thread.
 */
public final class TransactionLogger implements Runnable {
    
    /**
     * Declared before the static block, so the constructor has opened the writer before the thread
     * starts.
     */
    private static final TransactionLogger instance = new TransactionLogger();
    /**
     * Set only in run's finally, so it becomes true even when writing failed.
     */
    private static boolean finished = false;

    static {
        if (ConnectionPool.isInternalDatabase()) {
            new Thread(instance).start();
        }
    }
    
    public static TransactionLogger getInstance() {
        return instance;
    }

    public static List<File> listLogFiles() {
        File directory = getLogDirectory();
        File[] files = directory.listFiles();
        // Returns every file in the directory, not only those the filter accepts, in File's
        // natural path order.
        return files == null ? Collections.emptyList() : new ArrayList<>(Stream.of(files).sorted().toList());
    }

    public static boolean isFinished() {
        return finished;
    }
    
    private final BlockingQueue<String[]> queue = new LinkedBlockingQueue<>();
    private final Object logLock = new Object();
    /**
     * Volatile because rotateLog replaces the writer from a thread other than the writer thread.
     */
    private volatile CsvWriter transactionLog;

    @Override
    public final void run() {
        try {
            for (;;) {
                String[] rows = queue.take();
                // Any row whose first value is "terminated_flag" ends the loop, and rows queued
                // after it are never written.
                if (rows[0].equals("terminated_flag")) {
                    break;
                } else {
                    synchronized (logLock) {
                        transactionLog.writeRow(rows);
                    }
                }
            }
            // The single flush comes after the loop; the finally block then closes the writer
            // quietly even if a write threw.
            try {
                synchronized (logLock) {
                    transactionLog.flush();
                }
            } catch (IOException t) {
                throw new RuntimeException(t);
            }
        } catch (Exception t) {
            throw new RuntimeException(t);
        } finally {
            AppUtils.textHelper.closeQuietly(transactionLog);
            finished = true;
        }
    }
    
    @SneakyThrows
    public final void log(String[] rows) {
        if (ConnectionPool.isInternalDatabase()) {
            boolean loggable = !Stream.of(rows[3]).anyMatch(s ->
                BackupJob.SKIPPED_TABLES.stream().anyMatch(t -> Strings.CS.contains(s, ' ' + t + ' '))
            );
            if (loggable) {
                queue.put(rows);
            }
        }
    }

    public final void terminate() {
        try {
            // Queued even when no writer thread runs, in which case nothing takes it.
            queue.put(new String[] { "terminated_flag" });
        } catch (Exception t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Rows logged after the swap go to a new file named with the current time.
     */
    public final void rotateLog() throws InterruptedException {
        if (ConnectionPool.isInternalDatabase()) {
            // Waits until the writer has taken every row, checking once per second; a row taken
            // but not yet written is finished first, since the swap holds the same lock.
            while (!queue.isEmpty()) {
                Thread.sleep(1000L);
            }
            synchronized (logLock) {
                transactionLog.close();
                transactionLog = CsvWriter.openFile(newLogFile(), true);
            }
        }
    }

    /**
     * Reopens the newest existing log in append mode, so a restart continues that file instead of
     * starting a new one.
     */
    private TransactionLogger() {
        if (ConnectionPool.isInternalDatabase()) {
            File directory = getLogDirectory();
            File[] files = directory.listFiles(new TransactionLogFilter());
            File file;
            if (files.length == 0) {
                file = newLogFile();
            } else {
                Arrays.sort(files);
                file = files[files.length - 1];
            }
            transactionLog = CsvWriter.openFile(file, true);
        }
    }
    
    private static File getLogDirectory() {
        File directory = Preference.BACKUP_DIR.getDirectory("transaction");
        FileOps.createDirectory(directory);
        return directory;
    }

    private File newLogFile() {
        File logDirectory = getLogDirectory();
        return new File(logDirectory, newLogFileName());
    }
    
    private String newLogFileName() {
        // Every field is fixed width, so sorting the names orders them by time, which the
        // constructor's pick of the last file depends on.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd't'HH-mm-ss.SSS");
        Calendar calendar = Calendar.getInstance();
        return "transaction_" + sdf.format(calendar.getTime()) + ".log";
    }
}
