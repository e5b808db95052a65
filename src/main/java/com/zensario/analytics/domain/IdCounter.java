/*
 * Counts how often each id string is seen and exports the tallies as a JSON array of id/count
 * objects.
 */
package com.zensario.analytics.domain;

import com.zensario.json.JsonArray;

import java.util.HashMap;
import java.util.Map;

public final class IdCounter {
	private final Map<String, Integer> counts = new HashMap<>();

	/**
	 * The first call for an id stores 1, and each later call adds 1.
	 */
	public final void increment(String id) {
		if (counts.containsKey(id)) {
			counts.computeIfPresent(id, (key, value) -> value + 1);
		} else {
			counts.put(id, 1);
		}
	}

	public final JsonArray toJson() {
		JsonArray json1 = new JsonArray();
		counts.forEach((key, value) -> {
			json1.addObject(json2 -> {
				json2.putString("id", key);
				json2.putInt("count", value);
			});
		});
		return json1;
	}
}
