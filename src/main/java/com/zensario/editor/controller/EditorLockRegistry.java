package com.zensario.editor.controller;

import com.zensario.book.domain.Chapter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * Hands out one reentrant lock per chapter, so that editor requests on the
 * same chapter are processed one at a time.
 */
public class EditorLockRegistry {

    private static final Logger logger = Logger.getLogger(EditorLockRegistry.class.getName());

    private static final ConcurrentHashMap<String, Lock> locks = new ConcurrentHashMap<>();

    /**
     * synchronized with putIfAbsent and a re-read ensures every caller for one id gets the same
     * lock instance; locks are never removed.
     */
    private synchronized static Lock lockForId(String id) {
        Lock lock = locks.get(id);
        if (lock == null) {
            locks.putIfAbsent(id, new ReentrantLock());
            lock = locks.get(id);
        }

        logger.fine(new StringBuilder("return_editor_lock_").append(id).toString());
        return lock;
    }

    /**
     * Get the lock for the chapter.
     *
     * @param c the chapter to get the lock for
     */
    public static Lock lockForChapter(Chapter c) {
        return lockForId(c.getId());
    }

    /**
     * Waits for the chapter's lock and runs the supplied {@code Runnable}
     * while holding it.
     *
     * @param chapter chapter to get the lock for
     * @param action the action to run
     */
    public static void runWithLock(Chapter chapter, Runnable action) {
        // The lock is reentrant, so action may take the same chapter lock again without blocking.
        Lock lock = lockForId(chapter.getId());
        lock.lock();
        try {
            action.run();
        } finally {
            lock.unlock();
        }
    }

}
