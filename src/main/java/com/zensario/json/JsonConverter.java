package com.zensario.json;

import com.zensario.base.tool.bean.MapBinder;
import com.zensario.util.MfDate;

import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import lombok.val;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for working with models and JSON objects.
 */
public final class JsonConverter {

    /**
     * Builds a new model instance from the specified JSON object.
     * @param modelClass The model's class.
     * @param object The JSON object.
     * @param <M> The model type.
     * @return The model instance.
     */
    public static <M> M toModel(final Class<M> modelClass, final JsonObject object) {
        val properties = new HashMap<String,String>();
        object.getKeys().forEach(key -> {
            final JsonValue value;
            if ((value = object.getValue(key)) != null &&
                !(value instanceof JsonArray) && !(value instanceof JsonObject)) {
                // Only scalar values are copied, as their string form; arrays, nested objects and
                // null values are skipped, so the binder never sees them.
                properties.put(key, String.valueOf(value));
            }
        });
        // The cast is unchecked; the binder is trusted to return an instance of modelClass.
        return (M) new MapBinder().newBeanCopy(modelClass, properties);
    }

    /**
     * Refreshes the supplied model from the specified JSON object.
     * @param modelClass The model's class.
     * @param model The model instance.
     * @param object The JSON object.
     * @param <M> The model type.
     */
    public static <M> void fillModel(final Class<M> modelClass, final M model, final JsonObject object) {
        val properties = new HashMap<String,String>();
        object.getKeys().forEach(key -> {
            final JsonValue value;
            if ((value = object.getValue(key)) != null &&
                    !(value instanceof JsonArray) && !(value instanceof JsonObject)) {
                // Same filtering as toModel: arrays, nested objects and nulls leave the existing
                // model property untouched.
                properties.put(key, String.valueOf(value));
            }
        });
        new MapBinder().fillBean(modelClass, properties, model);
    }

    /**
     * Converts a {@code JsonArray} to a native String array.
     * @param array The JSON array.
     * @return The String array.
     */
    public static String[] toStringArray(final JsonArray array) {
        // A null or empty array yields an empty String array, never null.
        if (array == null || array.isEmpty()) {
            return new String[0];
        } else {
            val strings = new String[array.size()];
            int i = 0;
            for (final JsonValue value : array.getItems()) {
                // Each item is converted with String.valueOf, so nested arrays or objects become
                // their string form rather than being flattened.
                strings[i++] = String.valueOf(value);
            }
            return strings;
        }
    }

    /**
     * Formats a JSON object as a date-time string, i.e. {date: '20180505', hour: 5, minute: 37} would become
     * '2018-05-05 05:37'.
     * @param object The JSON object.
     * @return The date-time string.
     */
    public static String formatDateTime(final JsonObject object) {
        // Null input gives null; missing date, hour or minute keys are left to the JsonObject
        // getters.
        if (object == null) {
            return null;
        } else {
            return String.format("%s %02d:%02d",
                MfDate.toDashedDate(object.getString("date")),
                object.getInt("hour"),
                object.getInt("minute"));
        }
    }

    /**
     * Form-formats a date-time string into a JSON object, i.e. '2018-05-05 05:37' would become
     * {date: '20180505', hour: 5, minute: 37}.
     * @param s The date-time string.
     * @return The JSON object.
     */
    public static JsonObject parseDateTime(final String s) {
        if (StringUtils.isBlank(s)) {
            return null;
        } else {
            // Dashes are removed everywhere, so '2018-05-05 05:37' becomes '20180505 05:37' before
            // splitting.
            val straight = s.replace("-", "");
            val object = new JsonObject();
            final int i0, i1;
            // Requires a space between date and time; with none, indexOf returns -1 and substring
            // throws.
            object.putString("date", straight.substring(0, i0 = straight.indexOf(" ")));
            // Hour is the text between the first space and the next colon, e.g. '05' parses to 5;
            // a missing colon makes substring throw.
            object.putInt("hour", Integer.parseInt(straight.substring(i0 + 1, i1 = straight.indexOf(":", i0 + 1))));
            // Everything after the colon must parse as an int, so a seconds part like '37:10'
            // throws NumberFormatException.
            object.putInt("minute", Integer.parseInt(straight.substring(i1 + 1)));
            return object;
        }
    }

    public static JsonObject buildObject(final Consumer<JsonObject> consumer) {
        val object = new JsonObject();
        consumer.accept(object);
        return object;
    }

    public static JsonArray buildArray(final Consumer<JsonArray> consumer) {
        val array = new JsonArray();
        consumer.accept(array);
        return array;
    }

    public static JsonArray toJsonArray(final List<? extends JsonSerializable> serializables) {
        return toJsonArrayWithMode(serializables, JsonMode.SIMPLE);
    }

    public static JsonArray toJsonArrayWithMode(final List<? extends JsonSerializable> serializables, final JsonMode mode) {
        // Every element is serialised with the same mode, in list order.
        return buildArray(array -> serializables.forEach(s -> array.addValue(s.toJson(mode))));
    }

    public static String ensureBraces(final String in) {
        String s;
        // Turns every '"{' into '"' and wraps the result in braces unless it already starts with one.
        if ((s = in.replaceAll(Pattern.quote("\"{"), "\"")).startsWith("{")) {
            return s;
        } else {
            return String.format("{%s}", s);
        }
    }
}
