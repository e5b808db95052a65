/*
 * Keeps one NavigationIndex per book source in a process-wide singleton, and one per export type
 * where the key includes it. An index is rebuilt when the book changed after it was built, unless
 * the publishing is time-tagged. navigatorForHolder looks up without locking and falls back to
 * getOrCreate, where a per-key lock from NavigatorLocks makes concurrent requesters share one
 * build. trimToLimit evicts by last access time, and toJson reports what is cached.
 */
package com.zensario.book.domain.navigation;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.event.EventType;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.system.ClusterBroadcaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NavigatorCache {

	private static final Logger logger = Logger.getLogger(NavigatorCache.class.getName());

	public static final NavigatorCache INSTANCE;
	
	private final Map<String, NavigationIndex> entries = new ConcurrentHashMap<>();
	
	/**
	 * Holds an integer per api name, set through setRate and read by rateJson; names never set
	 * read as 0.
	 */
	private final Map<String, Integer> rates = new HashMap<>();

	static {
		INSTANCE = new NavigatorCache();
	}

	private NavigatorCache() {
	}
	
	public final int size() {
		return entries.size();
	}

	public final void trimToLimit() {
		int max = Preference.MAX_DOC_CACHE_SIZE.getInt();
		// A limit of zero or less turns trimming off.
		if (max <= 0) return;

		int size = entries.size();

		if (size <= max) return;

		List<String> dates = new ArrayList<>();

		Map<String, NavigationIndex> keysMap = new HashMap<>(entries);
		keysMap.forEach((key, index) -> dates.add(index.getLastTime() + "_" + key));

		Collections.sort(dates);


		int length = dates.size();
		// The "time_key" strings sort lexicographically and the first length - max of them are
		// removed; e.g. 12 entries with max 10 runs i = 1 then 0, which is two removals.
		for (int i = length - 1 - max; i >= 0; i--) {

			String object = dates.get(i);
			// The time part has no underscore, so the first one ends it and keys that contain
			// underscores stay whole.
			String key = object.substring(object.indexOf("_") + 1);

			removeKey(key);

			logger.log(Level.FINE, String.format("doc(%s)_cache_removed", key));

		}
	}

	//Log the event and broadcast it
	public final void publish(NavigationEvent event) {
		publishEvent(event, true);
	}
	
	/**
	 * Logs the event at FINER; other cluster nodes are told only when publishCluster is true.
	 */
	public static void publishEvent(NavigationEvent event, boolean publishCluster) {
		
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("navigator_factory_event_fired_(" + event + ")");
		}

		if (publishCluster) {
			ClusterBroadcaster.INSTANCE.broadcast(EventType.NAVIGATOR_EVENT, event.toJson());	
		}		
	}

	private void removeKey(String key) {
		this.entries.remove(key);
		rates.remove(key);
	}
	
	public final void clear() {
		entries.clear();
	}

	public final NavigationIndex navigatorFor(Book book) {
		BookHolder holder = new BookHolder(book, ExportType.WEB);

		return navigatorForHolder(holder);
	}

	public final NavigationIndex navigatorForHolder(BookHolder holder) {

		//create new or get from cache
		String key = holder.getSourceId();

		Publishing publishing = holder.getPublishing();

		// Without a publishing, or with an always-present one, the export type joins the key, so
		// each export type gets its own index.
		if (publishing == null || publishing.isAlwaysPresent()) {
			key += "_" + holder.getExportType();
		}

		NavigationIndex index = this.entries.get(key);
		if (index != null) {

			// time-tagged publishing always reuses the cached index
			if(publishing != null && publishing.isTimeTag()) {
				index.touch();
				return index;
			}

			// rebuild if the book was updated after the index was built
			if (index.isOlderThan(holder.getBook().getUpdateTimeInMillis())) {
				// The key is removed first so that getOrCreate, which returns any entry it finds,
				// builds a fresh index instead of handing back the stale one.
				removeKey(key);
				return getOrCreate(key, holder);
			}

			index.touch();
			return index;
		}

		return getOrCreate(key, holder);
	}

	private NavigationIndex getOrCreate(String key, BookHolder holder) {

		Lock lock = NavigatorLocks.lockFor(key);

		lock.lock();

		try {
			// The map is checked again under the lock, so a thread that waited here finds the
			// index the first thread stored and reuses it.
			NavigationIndex index = this.entries.get(key);

			if (index == null) {
				index = new NavigationIndex(holder, this);
				this.entries.put(key, index);
			}

			return index;
		} finally {
			lock.unlock();
		}
	}

	public final JsonObject rateJson(String api) {
		return JsonConverter.buildObject((object) -> object.putInt("rate", rates.getOrDefault(api, 0)));
	}

	final void setRate(String api, int rate) {
		rates.put(api, rate);
	}

	public final JsonObject toJson() {

		JsonObject json = new JsonObject();

		int size = entries.size();

		json.putInt("count", size);

		// The documents array is written only when something is cached; an empty cache yields just
		// count 0.
		if (size > 0) {

			json.putArray("documents", array -> {
				entries.values().forEach(d -> {

					JsonObject object = new JsonObject();
					object.putLong("time", d.getStartTime());
					object.putLong("accessTime", d.getLastTime());
					object.putValue("book", d.getRoot().getObject("book"));
					array.addValue(object);
				});

			});
		}

		return json;
	}

}
