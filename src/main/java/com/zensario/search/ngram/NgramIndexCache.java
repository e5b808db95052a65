/*
 * Provides the single access point for loading, building and searching per-book n-gram index
 * files. Loading goes through a per-book monitor, so only one thread at a time checks, rebuilds or
 * opens a given book's file. A file is rebuilt when it is missing, older than the book's last
 * update, or below format version 4. ensureBuilt adds a latch so that concurrent callers for one
 * book wait for the first build, and search scores a query against whatever index the loader
 * returns.
 */
package com.zensario.search.ngram;

import com.zensario.book.domain.Book;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NgramIndexCache {

    private static final Logger LOGGER = Logger.getLogger(NgramIndexCache.class.getName());

    private static final NgramIndexCache INSTANCE = new NgramIndexCache();

    /**
     * Maps a book id to the latch of a build in progress; an entry exists only while ensureBuilt
     * is running for that id.
     */
    private final Map<String, CountDownLatch> buildLatches = new ConcurrentHashMap<>();

    /**
     * Maps a book id to a monitor object created on first use; entries are kept after use.
     */
    private final Map<String, Object> indexLocks = new ConcurrentHashMap<>();

    public static NgramIndexCache getInstance() {
        return INSTANCE;
    }

    private NgramIndexCache() {
        super();
    }

    /**
     * A null book reports not stale. Any file that cannot be read as version 4 or higher counts as
     * stale.
     */
    public final boolean isStale(Book book) {
        if (book == null) {
            return false;
        }

        File file = NgramFile.fileFor(book.getId());

        if (!file.exists()) {
            return true;
        }

        if (book.getUpdateTimeInMillis() > file.lastModified()) {
            return true;
        }

        return isOutdated(file);
    }

    private static boolean isOutdated(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Skip the magic bytes; the format version follows.
            raf.skipBytes(4);

            return raf.readInt() < 4;
        } catch (Exception ex) {
            // Unreadable or truncated files are treated as outdated, so the loader rebuilds them.
            return true;
        }
    }

    public final void ensureBuilt(Book book) {
        if (book == null) {
            return;
        }

        String bookId = book.getId();
        CountDownLatch newLatch = new CountDownLatch(1);
        // putIfAbsent picks the builder atomically: the first caller gets null and builds, and
        // later callers get that caller's latch.
        CountDownLatch existingLatch = buildLatches.putIfAbsent(bookId, newLatch);

        if (existingLatch != null) {
            try {
                // Waiters return once the builder counts down, whether or not the build succeeded.
                // An interrupt restores the flag and returns without waiting further.
                existingLatch.await();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }

            return;
        }

        try {
            loadIndexLocked(book, false);
        } finally {
            // Counting down in finally releases the waiters even if loading threw, and removing
            // the latch lets a later call start a new build.
            buildLatches.get(bookId).countDown();
            buildLatches.remove(bookId);
        }
    }

    /**
     * With cachedOnly true no index is written, and any missing, stale or failed index gives an
     * empty map.
     */
    public final Map<String, Double> search(Book book, String queryValue, boolean cachedOnly) {
        NgramFile ngramFile = loadIndexLocked(book, cachedOnly);

        if (ngramFile == null) {
            return Collections.emptyMap();
        }

        return ngramFile.scoreDocuments(queryValue);
    }

    private NgramFile loadIndexLocked(Book book, boolean cachedOnly) {
        if (book == null) {
            return null;
        }

        synchronized (indexLocks.computeIfAbsent(book.getId(), id -> new Object())) {
            return loadIndex(book, cachedOnly);
        }
    }

    /**
     * Runs under the book's monitor, and after each rebuild the File for the same id is fetched
     * again.
     */
    private NgramFile loadIndex(Book book, boolean cachedOnly) {
        if (book == null) {
            return null;
        }

        try {
            File file = NgramFile.fileFor(book.getId());

            if (!file.exists()) {
                if (cachedOnly) {
                    return null;
                }

                new IndexWriter().writeIndex(book);
                file = NgramFile.fileFor(book.getId());
            }

            // A book updated at time 2000 whose file was modified at 1500 has its file deleted and
            // rebuilt.
            if (book.getUpdateTimeInMillis() > file.lastModified()) {
                if (cachedOnly) {
                    return null;
                }

                NgramFile.deleteCache(book.getId());
                new IndexWriter().writeIndex(book);
                file = NgramFile.fileFor(book.getId());
            }

            if (isOutdated(file)) {
                if (cachedOnly) {
                    return null;
                }

                NgramFile.deleteCache(book.getId());
                new IndexWriter().writeIndex(book);
                file = NgramFile.fileFor(book.getId());
            }

            return new NgramFile(file);
        } catch (IllegalArgumentException ex) {
            LOGGER.log(Level.WARNING, "binary_ngram_load_failed(book=" + book.getId() + ")", ex);

            if (cachedOnly) {
                return null;
            }

            NgramFile.deleteCache(book.getId());

            try {
                new IndexWriter().writeIndex(book);
                return new NgramFile(NgramFile.fileFor(book.getId()));
            } catch (IOException ex2) {
                LOGGER.log(Level.WARNING, "binary_ngram_rebuild_failed(book=" + book.getId() + ")", ex2);
            }

            return null;
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "binary_ngram_io_failed(book=" + book.getId() + ")", ex);

            if (cachedOnly) {
                return null;
            }

            NgramFile.deleteCache(book.getId());

            return null;
        }
    }
}
