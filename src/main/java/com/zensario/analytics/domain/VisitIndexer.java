/*
 * Turns visits into compact JSON by replacing each repeated text attribute with a small integer
 * id. Each of five dimensions maps a value to an id assigned in first-seen order, and
 * dimensionNames and countsFor expose those maps.
 */
package com.zensario.analytics.domain;

import com.zensario.json.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

final class VisitIndexer {
    private final Map<String, Map<String, Integer>> dimensions;

    VisitIndexer() {
        dimensions = new HashMap<>();
        // LinkedHashMap keeps each dimension's values in the order their ids were assigned.
        dimensions.put("categories", new LinkedHashMap<>());
        dimensions.put("subjects", new LinkedHashMap<>());
        dimensions.put("uuids", new LinkedHashMap<>());
        dimensions.put("userAgents", new LinkedHashMap<>());
        dimensions.put("referrers", new LinkedHashMap<>());
    }

    final Set<String> dimensionNames() {
        return dimensions.keySet();
    }

    final Map<String, Integer> countsFor(
        final String key
    ) {
        return dimensions.get(key);
    }

    final JsonObject toJson(
        final Visit visit
    ) {
        JsonObject json = new JsonObject();

        // Blank values are left out of the JSON rather than given an id.
        writeDimension("category", visit.getCategory(), json);
        writeDimension("subject", visit.getSubject(), json);
        writeDimension("uuid", visit.getUuid(), json);
        writeDimension("userAgent", visit.getUserAgent(), json);
        writeDimension("referrer", visit.getReferrer(), json);

        json.putLong("type", visit.getType());

        String query = visit.getQuery();
        if(StringUtils.isNotBlank(query)) {
            json.putString("query", query);
        }

        json.putLong("time", visit.getCreateTimeInMillis());

        String user = visit.getCreator();
        if(StringUtils.isNotBlank(user)) {
            json.putString("user", user);
        }

        return json;
    }

    private void writeDimension(
        final String attributeName,
        final String attributeValue,
        final JsonObject json
    ) {
        if(StringUtils.isNotBlank(attributeValue)) {
            // The JSON field name is singular and the dimension key plural, with "category" mapped
            // to "categories".
            String key = attributeName.equals("category") ?
                            "categories" :
                            attributeName + "s";
            Map<String, Integer> dimension = dimensions.get(key);
            // Ids start at 0 and equal the map size at insertion, e.g. user agents A, B, A get ids
            // 0, 1, 0.
            if(!dimension.containsKey(attributeValue)) {
                // add a value and default to the next available id
                dimension.put(attributeValue, dimension.size());
            }
            json.putInt(attributeName, dimension.get(attributeValue));
        }
    }
}
