/*
 * JSON object with string keys kept in insertion order, used to build option payloads and read
 * them back. Puts go through putValue, which rejects blank keys and removes the key for a null or
 * null-literal value, so a JSON null shows up as a missing key. Getters return null, 0 or false
 * when the key is missing or holds another JSON type. The object and array getters can create
 * nested containers on demand.
 */
package com.zensario.json;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.color.ColorType;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;

public final class JsonObject extends JsonValue {

	private final Map<String, JsonValue> entries;

	public JsonObject() {
		this.entries = new LinkedHashMap<>();
	}

	/**
	 * Takes alternating keys and values; an odd count or a non-String key throws
	 * IllegalArgumentException. Values are dispatched by type, and anything unrecognised is stored
	 * through its toString. For example, ("a", 1, "b", null) yields only key "a".
	 */
	public JsonObject(Object ... options) {
		this.entries = new LinkedHashMap<>();

		int numOptions = options.length;
		if (numOptions % 2 == 1)
			throw new IllegalArgumentException();
		for (int cursor = 0; cursor < numOptions; cursor = cursor + 2) {
			Object keyObject = options[cursor];
			if (!(keyObject instanceof String))
				throw new IllegalArgumentException();
			String key = (String)keyObject;

			Object valueObject = options[cursor + 1];
			if (valueObject == null) {
				putValue(key, JsonLiteral.NULL);
			}
			else if (valueObject instanceof JsonValue) {
				putValue(key, (JsonValue)valueObject);
			}
			else if (valueObject instanceof Integer) {
				putInt(key, ((Integer)valueObject).intValue());
			}
			else if (valueObject instanceof Long) {
				putLong(key, ((Long)valueObject).longValue());
			}
			else if (valueObject instanceof Float) {
				putFloat(key, ((Float)valueObject).floatValue());
			}
			else if (valueObject instanceof Double) {
				putDouble(key, ((Double)valueObject).doubleValue());
			}
			else if (valueObject instanceof Boolean) {
				putBoolean(key, ((Boolean)valueObject).booleanValue());
			}
			else if (valueObject instanceof String) {
				putString(key, (String)valueObject);
			}
			else {
				putString(key, valueObject.toString());
			}
		}
	}

	public final boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * Live key view: removing through it removes entries.
	 */
	public final Set<String> getKeys() {
		return entries.keySet();
	}

	public final List<String> sortedKeys() {
		List<String> keys = new ArrayList<>(getKeys());
		Collections.sort(keys);
		return keys;
	}

	/**
	 * Non-string values count as having no text, as do whitespace-only strings.
	 */
	public final boolean hasText(String key) {
		String text = getString(key);
		if(text != null && !text.trim().isEmpty())
			return true;
		else
			return false;
	}

	public final boolean hasKey(String key) {
		return entries.containsKey(key);
	}

	public final boolean hasColor(ColorType colorType) {
		return hasKey(colorType.toString());
	}

	public final void remove(String key) {
		entries.remove(key);
	}

	public final JsonValue getValue(String key) {
		return entries.get(key);
	}

	/**
	 * Compares against the shared TRUE instance, so only a value stored through putBoolean(true)
	 * or that constant counts; a missing key is false.
	 */
	public final boolean isTrue(String key) {
		JsonValue value = entries.get(key);
		if(value == JsonLiteral.TRUE)
			return true;
		else
			return false;
	}

	/**
	 * Missing keys, non-literals and the null literal give 0; other literals are parsed from their
	 * text.
	 */
	public final int getInt(String key) {
		JsonValue value = entries.get(key);
		if(value instanceof JsonLiteral && value != JsonLiteral.NULL) {
			return Integer.parseInt(value.toString());
		}
		else {
			return 0;
		}
	}

	public final long getLong(String key) {
		JsonValue value = entries.get(key);
		if(value instanceof JsonLiteral) {
			return Long.parseLong(value.toString());
		}
		else {
			return 0L;
		}
	}

	public final double getDouble(String key) {
		JsonValue value = entries.get(key);
		if(value instanceof JsonLiteral) {
			return Double.parseDouble(value.toString());
		}
		else {
			return 0.0;
		}
	}

	/**
	 * Returns null for missing keys and for numbers, booleans, objects or arrays.
	 */
	public final String getString(String key) {
		JsonValue value = entries.get(key);
		if(value instanceof JsonString) {
			return value.toString();
		}
		else {
			return null;
		}
	}

	public final String getRequiredString(String key) {
		return Objects.requireNonNull(getString(key));
	}

	public final String getStringOrDefault(String key, String defaultValue) {
		String result = getString(key);
		if(StringUtils.isBlank(result))
			return defaultValue;
		else
			return result;
	}

	public final String getUrlDecodedString(String key)
	{
		String value = getString(key);
		if(value != null) {
			// The quote entity is restored before URL decoding. URLDecoder also turns '+' into a
			// space and throws IllegalArgumentException on a malformed percent sequence.
			value = value.replace("&#34;", "\"");

			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e); // never happen
			}
		}

		return value;
	}

	public final Locale getLocale() {
		return getLocale("locale");
	}

	public final Locale getLocale(String key) {
		String localeCode = getString(key);
		// A blank code falls back to the detected locale; otherwise LocaleUtils parses it and
		// throws IllegalArgumentException if it is malformed.
		if(StringUtils.isBlank(localeCode)) {
			return I18n.detectLocale();
		}
		return LocaleUtils.toLocale(localeCode);
	}

	public final TimeZone getTimeZone(String key) {
		String timeZoneId = getString(key);
		if(StringUtils.isBlank(timeZoneId)) {
			// TimeZone.getTimeZone maps an unknown id to GMT rather than failing.
			return TimeZone.getDefault();
		}

		return TimeZone.getTimeZone(timeZoneId);
	}

	public final JsonObject getObject(String key) {
		return getOrCreateObject(key, false);
	}

	public final JsonObject getObject(ColorType colorType)
	{
		return getOrCreateObject(colorType.toString(), false);
	}

	/**
	 * The loop runs at most twice. With createIfNotExist, a missing or non-object value is
	 * replaced by an empty object and the flag is cleared, so the second pass returns it. Without
	 * the flag, a non-object gives null.
	 */
	public final JsonObject getOrCreateObject(String key, boolean createIfNotExist) {
		JsonValue value = entries.get(key);
		while(!(value instanceof JsonObject)) {
			if(createIfNotExist) {
				// replaces a missing or non-object value with an empty object
				mergeObject(key, new JsonObject(), false);
				createIfNotExist = false;
				value = entries.get(key);
			}
			else {
				return null;
			}
		}
		return (JsonObject)value;
	}

	public final JsonArray getArray(String key) {

		JsonValue value = entries.get(key);
		if(value instanceof JsonArray) {
			return (JsonArray)value;
		}

		return null;
	}

	public final JsonArray getOrCreateArray(String key) {

		// A missing or non-array value is replaced by a new empty array, which is returned live so
		// that additions show up in this object.
		JsonValue value = entries.get(key);
		if(value instanceof JsonArray) {
			return (JsonArray)value;
		}
		else {
			JsonArray array = new JsonArray();
			putValue(key, array);
			return array;
		}
	}

	public final void putInt(String key, int value) {
		putValue(key, new JsonLiteral(value));
	}

	/**
	 * A missing key starts at 1; an existing non-literal counts as 0, so it also becomes 1.
	 */
	public final void increment(String key) {
		if(hasKey(key)) {
			int value = getInt(key);
			putInt(key, 1 + value);
		}
		else {
			putInt(key, 1);
		}
	}

	public final void putLong(String key, long value) {
		putValue(key, new JsonLiteral(value));
	}

	public final void putFloat(String key, float value) {
		putValue(key, new JsonLiteral(value));
	}

	public final void putDouble(String key, double value) {
		putValue(key, new JsonLiteral(value));
	}

	public final void putBoolean(String key, boolean value) {
		if(value) {
			putValue(key, JsonLiteral.TRUE);
		}
		else {
			putValue(key, JsonLiteral.FALSE);
		}
	}

	public final void putString(String key, String value) {
		// The text first passes through TextMode.PLAIN; a null result removes the key.
		String jsonString = TextMode.PLAIN.get(value);
		if(jsonString == null)
			putValue(key, JsonLiteral.NULL);
		else
			putValue(key, new JsonString(jsonString));
	}

	public final void putLocale(String key, Locale locale) {
		// A null locale leaves any existing value in place, unlike putString(key, null), which
		// removes it.
		if(locale != null) {
			putString(key, locale.toString());
		}
	}

	public final void putEnum(String key, Enum<?> value) {
		putString(key, value != null? value.toString() : null);
	}

	public final void putValue(String key, JsonValue value) {
		if(key == null || key.trim().isEmpty())
			throw new IllegalArgumentException("object_name_cannot_be_blank");

		// Storing null means removal, so putBoolean(false) keeps its key while putString(key,
		// null) drops it.
		if (value == null || value == JsonLiteral.NULL) {
			entries.remove(key);
		}
		else {
			entries.put(key, value);
		}
	}

	public final void putList(String key, List<? extends JsonSerializable> values, JsonMode mode) {
		JsonArray array = JsonConverter.toJsonArrayWithMode(values, mode);
		putValue(key, array);
	}

	/**
	 * Ensures key holds an object, replacing a missing or non-object value with a new one. It then
	 * copies each entry of object into it through putValue, so incoming keys overwrite and null
	 * values remove.
	 */
	private void mergeObject(String key, JsonObject object, boolean force) {
		JsonValue valueObject = getValue(key);
		JsonObject objectNode;

		if((valueObject == null) || !(valueObject instanceof JsonObject)) {
			objectNode = new JsonObject();
			entries.put(key, objectNode);
		}
		else {
			objectNode = (JsonObject)valueObject;
		}

		for(String name : object.getKeys()) {
			objectNode.putValue(name, object.getValue(name));
		}
	}

	public final void putObject(String key, Consumer<JsonObject> consumer) {
		JsonObject object = new JsonObject();
		consumer.accept(object);
		putValue(key, object);
	}

	public final void putArray(String key, Consumer<JsonArray> consumer) {
		JsonArray array = new JsonArray();
		consumer.accept(array);
		putValue(key, array);
	}

	/**
	 * Copies entries directly rather than through putValue, so keys from options overwrite and
	 * both objects share the same value instances.
	 */
	public final void putAll(JsonObject options) {
		if(options != null)
			this.entries.putAll(options.entries);
	}

	/**
	 * A missing or non-array key makes both forEach methods do nothing.
	 */
	public final void forEachString(String key, Consumer<String> consumer) {
		JsonArray array = getArray(key);
		if(array == null)
			return;

		array.forEachString(consumer);
	}

	public final void forEachObject(String key, Consumer<JsonObject> consumer) {
		JsonArray array = getArray(key);
		if(array == null)
			return;

		array.forEachObject(consumer);
	}

	@Override
	public final String render() {
		boolean hasValue = false;
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		// Entries come out in insertion order, and an overwritten key keeps its first position.
		for(Map.Entry<String, JsonValue> entry : entries.entrySet()) {
			if(hasValue)
				sb.append(",");
			else
				hasValue = true;
			sb.append("\"").append(entry.getKey()).append("\":");
			JsonValue value = entry.getValue();
			sb.append((value == null)? "null" : value.render());
		}
		sb.append("}");
		return sb.toString();
	}

	@Override
	public final String toString() {
		return render();
	}
}
