package com.zensario.book.domain.navigation;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

//only one thread can generate document
//the second and later threads will wait until first thread finish
//then all document will use the cached document
public class NavigatorLocks {

	private static final Logger logger = Logger.getLogger(NavigatorLocks.class.getName());	
	private static final ConcurrentHashMap<String, Lock> locks = new ConcurrentHashMap<>();

	/**
	 * Synchronized, so every caller for a key gets the same lock instance; locks are never
	 * removed, so the map grows with distinct keys.
	 */
	public static synchronized Lock lockFor(String key) {
		
		Lock lock = locks.get(key);

		if (lock == null) {
			//if exist it will return current lock
			locks.putIfAbsent(key, new ReentrantLock());
			lock = locks.get(key);
		}

		logger.finer("return_navigator_lock_" + key);

		return lock;
	}
}
