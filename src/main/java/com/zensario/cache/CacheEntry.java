/*
 * Pairs a cached value with its last access time from nanoTime, set at creation and refreshed by
 * LruCache.get.
 */
package com.zensario.cache;

final class CacheEntry<V> {
    final V value;
    long lastAccess;

    CacheEntry(V value) {
        this.value = value;
        this.lastAccess = System.nanoTime();
    }
}
