/*
 * Process-wide registry of cached response bodies keyed by string: getOrCreate() hands out a
 * per-key buffer that write() fills and takeBytes() reads, each read refreshing the buffer's
 * access time and hit count. Evictions and full clears also broadcast CACHE_CLEAR through
 * ClusterBroadcaster unless called with cluster set to false, which trimToLimit() uses to drop the
 * least recently read entries locally.
 */
package com.zensario.base.tool.cache;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.event.EventType;
import com.zensario.json.JsonObject;
import com.zensario.system.ClusterBroadcaster;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Request Handling related {@link ResponseCache}
 */
public
class ResponseCache {
	private static final Logger LOG = Logger.getLogger(ResponseCache.class.getName());

	private static final Map< String, ResponseCache > caches = new ConcurrentHashMap<>();

	/**
	 * Keys recorded by disableCache(); kept apart from caches and not cleared by clearAll().
	 */
	private static final Set< String > noCacheKeys = new HashSet<>();

	public static int size() {
		return caches.size();
	}

	public static Collection< String > keys() {
		return caches.keySet();
	}

	public static boolean contains(String key) {
		return caches.containsKey(key);
	}

	public static ResponseCache getOrCreate(String key) {
		ResponseCache cache = caches.get(key);

		if (cache == null) {
			cache = new ResponseCache();
			caches.put(key, cache);
		}

		return cache;
	}

	public static void evict(String key) {
		evictKey(key, true);
	}

	public static void evictKey(String key, boolean cluster) {
		if (key == null) return;

		caches.remove(key);

		if (cluster) {
			ClusterBroadcaster.INSTANCE.broadcast(
				EventType.CACHE_CLEAR,
				object -> {
					object.putString("key", key);
				}
			);
		}
	}

	public static void evictContaining(String key) {
		evictContainingKey(key, true);
	}

	public static void evictContainingKey(String key, boolean cluster) {
		if (key == null) return;

		// ConcurrentHashMap allows removal while iterating its key set; matching is by substring,
		// so user evicts both /user/1 and superuser.
		for (String removable : caches.keySet()) {
			if (removable.contains(key)) caches.remove(removable);
		}

		if (cluster) {
			ClusterBroadcaster.INSTANCE.broadcast(
				EventType.CACHE_CLEAR,
				object -> {
					object.putString("key", key);
					object.putBoolean("contain", true);
				}
			);
		}
	}

	public static void disableCache(String key) {
		noCacheKeys.add(key);
	}

	public static boolean isCacheDisabled(String key) {
		return noCacheKeys.contains(key);
	}

	public static void clear() {
		clearAll(true);
	}

	public static void clearAll(boolean cluster) {
		caches.clear();

		if (cluster) {
			ClusterBroadcaster.INSTANCE.broadcast(EventType.CACHE_CLEAR);
		}
	}

	public static void trimToLimit() {
		int webLimit = Preference.MAX_WEB_CACHE_SIZE.getInt();
		// A limit of zero or less disables trimming.
		if (webLimit <= 0) return;

		int size = caches.size();
		if (size <= webLimit) return;


		final List< String > keys = new ArrayList<>();
		new HashMap<>(caches).forEach((key, value) -> {
			// Sorting these strings orders entries by lastAccess while the millisecond values have
			// equal digit counts; the key is taken after the first underscore, so keys containing
			// underscores come back whole.
			keys.add(value.lastAccess + "_" + key);
		});

		Collections.sort(keys);
		size = keys.size();
		// Evicts from index size-1-limit down to 0, e.g. a limit of 3 with 5 entries evicts
		// indices 1 and 0, the two least recently read, leaving 3.
		for (int i = size - 1 - webLimit; i >= 0; i--) {
			String toDelete = keys.get(i);
			String key = toDelete.substring(toDelete.indexOf("_") + 1);

			evictKey(key, false);
			LOG.log(Level.FINE, String.format("web(%s)_cache_removed", key));
		}
	}

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Set at creation and refreshed on each takeBytes(); describe() reports it as createTime.
	 */
	private long lastAccess = System.currentTimeMillis();
	private int hits = 1;

	private ResponseCache() {
	}

	public final void write(final byte[] bytes) {
		try {
			buffer.write(bytes);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public final byte[] takeBytes() {
		try {
			return buffer.toByteArray();
		} finally {
			// Updated in finally after the copy is taken, so each read marks the entry as recently
			// used for trimToLimit().
			lastAccess = System.currentTimeMillis();
			hits++;
		}
	}

	public final JsonObject describe(String key) {
		JsonObject description = new JsonObject();
		description.putString("key", key);
		description.putInt("size", buffer.size());
		description.putLong("createTime", lastAccess);
		description.putInt("count", hits);
		return description;
	}

	/* rethrows the checked exception without declaring it */
	@SuppressWarnings("unchecked")
	private static < T extends Throwable > RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the checked exception escapes
		// undeclared and the caller's throw statement is never reached.
		throw (T)thrown;
	}
}
