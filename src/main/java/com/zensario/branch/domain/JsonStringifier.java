/*
 * Produces a compact JSON text with no whitespace by recursing through objects and arrays, so two
 * configurations can be compared as strings. Scalars use their own render output.
 */
package com.zensario.branch.domain;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;

// Compact text form of JSON values, used to compare element configurations
final class JsonStringifier {
    static String toJson(JsonValue value) {
        // Java null and JSON null both yield null, so a missing value and an explicit null compare
        // equal.
        if (value == null || value.isNull()) {
            return "null";
        }
        if (value instanceof JsonObject) {
            return stringify((JsonObject) value);
        }
        if (value instanceof JsonArray) {
            return stringify((JsonArray) value);
        }
        return value.render();
    }

    private static String stringify(JsonObject object) {
        StringBuilder builder = new StringBuilder("{");
        boolean first = true;
        // Keys are written in the order getKeys yields them, so identical entries in a different
        // order produce different text.
        for (String key : object.getKeys()) {
            if (!first) {
                builder.append(",");
            }
            first = false;
            builder.append("\"").append(key).append("\":").append(toJson(object.getValue(key)));
        }
        return builder.append("}").toString();
    }

    private static String stringify(JsonArray array) {
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < array.size(); i++) {
            if (i > 0) {
                builder.append(",");
            }
            builder.append(toJson(array.getItems().get(i)));
        }
        return builder.append("]").toString();
    }
}
