package com.zensario.cache;

import com.zensario.base.domain.Preference;

import java.util.HashMap;
import java.util.Map;

/**
 * A size-bounded map that evicts the least recently accessed entry when a put finds it full. The
 * size limit is read from a Preference on every put.
 */
public final class LruCache<K, V> {
    private final Preference preference;
    private final Map<K, CacheEntry<V>> entries;

    public LruCache(Preference preferences) {
        this.preference = preferences;
        this.entries = new HashMap<>(preferences.getInt());
    }

    public final V get(K key) {
        final CacheEntry<V> cacheEntry;
        if ((cacheEntry = this.entries.get(key)) == null) {
            return null;
        }
        cacheEntry.lastAccess = System.nanoTime();
        return cacheEntry.value;
    }

    public final void put(K key, V value) {
        // When full, a scan of all entries finds the smallest lastAccess and removes that entry,
        // so each put at capacity costs O(n). Putting an existing key still evicts one entry
        // first. If the limit is lowered, each put removes only one entry, so the map can stay
        // above the new limit.
        if (this.entries.size() >= this.preference.getInt()) {
            long oldest = Long.MAX_VALUE;
            K eldestKey = null;
            for (final Map.Entry<K, CacheEntry<V>> entry : this.entries.entrySet()) {
                final long lastAccess;
                if ((lastAccess = entry.getValue().lastAccess) < oldest) {
                    oldest = lastAccess;
                    eldestKey = entry.getKey();
                }
            }
            if (eldestKey != null) {
                this.entries.remove(eldestKey);
            }
        }
        this.entries.put(key, new CacheEntry<V>(value));
    }

    public final int size() {
        return this.entries.size();
    }

    public final void remove(K key) {
        this.entries.remove(key);
    }

    public final void clear() {
        this.entries.clear();
    }
}
