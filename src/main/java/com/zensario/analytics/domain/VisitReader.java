/*
 * Reads a compact JSON visit file: every top-level key except "values" holds a string list used as
 * a lookup table, and each object under "values" names table entries by position. Each object
 * becomes a Visit passed to the handler in turn; type and time are always read, and other fields
 * only when present.
 */
package com.zensario.analytics.domain;

import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

import java.io.File;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

final class VisitReader {

static void readVisits(File file, Consumer<Visit> visitHandler) {
	JsonObject rootJson = new JsonParser(file).parseObject();

	Map<String, Map<Integer, String>> tables = new HashMap<>();
	rootJson.getKeys().forEach(key -> {
		if (!key.equals("values")) {
			Map<Integer, String> table = tables.computeIfAbsent(key, k -> new HashMap<>());
			rootJson.forEachString(key, value -> {
				// Using the current size as the key numbers entries 0, 1, 2 in read order, so
				// "categories":["news","blog"] with "category":1 yields "blog".
				table.put(table.size(), value);
			});
		}
	});

	rootJson.forEachObject("values", valueJson -> {
		Visit visit = new Visit();
		if (valueJson.hasKey("category")) {
			visit.setCategory(tables.get("categories").get(valueJson.getInt("category")));
		}
		if (valueJson.hasKey("subject")) {
			visit.setSubject(tables.get("subjects").get(valueJson.getInt("subject")));
		}
		if (valueJson.hasKey("uuid")) {
			visit.setUuid(tables.get("uuids").get(valueJson.getInt("uuid")));
		}
		if (valueJson.hasKey("userAgent")) {
			visit.setUserAgent(tables.get("userAgents").get(valueJson.getInt("userAgent")));
		}
		if (valueJson.hasKey("referrer")) {
			visit.setReferrer(tables.get("referrers").get(valueJson.getInt("referrer")));
		}

		visit.setType(valueJson.getLong("type"));

		if (valueJson.hasKey("query")) {
			visit.setQuery(valueJson.getString("query"));
		}

		visit.setCreateTime(new Timestamp(valueJson.getLong("time")));

		if (valueJson.hasKey("user")) {
			visit.setCreator(valueJson.getString("user"));
		}

		visitHandler.accept(visit);
	});
}
}
