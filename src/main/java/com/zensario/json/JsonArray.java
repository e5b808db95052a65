/*
 * Ordered list of JSON values that renders itself as JSON array text. A null argument becomes the
 * shared null literal, so unlike JsonObject a null still takes a slot. The typed adders wrap
 * values as literals or strings. The object accessors cast elements to JsonObject, so they assume
 * an array of objects.
 */
package com.zensario.json;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public final class JsonArray extends JsonValue {

	private final List<JsonValue> items;

	public JsonArray() {
		this.items = new ArrayList<>();
	}

	/**
	 * A null list throws; each object goes through addValue, so null elements become null
	 * literals.
	 */
	public JsonArray(List<JsonObject> objects) {
		this.items = new ArrayList<>();
		if(objects == null)
			throw new NullPointerException();

		objects.forEach(this::addValue);
	}

	public final boolean isEmpty() {
		return items.isEmpty();
	}

	public final int size() {
		return items.size();
	}

	public final JsonObject getObject(int index) {
		return (JsonObject)items.get(index);
	}

	/**
	 * Returns the live list, so changes to it change this array.
	 */
	public final List<JsonValue> getItems() {
		return items;
	}

	public final void addInt(int value) {
		addValue(new JsonLiteral(value));
	}

	public final void addString(String value) {
		if(value == null)
			addValue(JsonLiteral.NULL);
		else
			addValue(new JsonString(value));
	}

	public final void addEnum(Enum<?> value) {
		if(value == null)
			addValue(JsonLiteral.NULL);
		else
			addValue(new JsonString(value.toString()));
	}

	public final void addValue(JsonValue value) {
		if(value == null) {
			addValue(JsonLiteral.NULL);
			return;
		}
		items.add(value);
	}

	public final void addObject(Consumer<JsonObject> consumer) {
		JsonObject object = new JsonObject();
		consumer.accept(object);

		addValue(object);
	}

	public final void addAll(JsonArray array) {
		this.items.addAll(array.items);
	}

	public final JsonObject getObjectAt(int index) {
		return (JsonObject)items.get(index);
	}

	public final void forEachString(Consumer<String> consumer) {
		for(JsonValue value : items) {
			consumer.accept(value.toString());
		}
	}

	public final void forEachObject(Consumer<JsonObject> consumer) {
		for(JsonValue value : items) {
			consumer.accept((JsonObject)value);
		}
	}

	/**
	 * Returns a new array of the same objects sorted by the string at key. Missing keys and
	 * non-string values sort last, so [{"n":"b"},{},{"n":"a"}] becomes a, b, then the empty
	 * object. Every element must be an object or the cast throws.
	 */
	public final JsonArray sortedBy(String key) {
		List<JsonObject> objects = new ArrayList<>();
		for(int i = 0;i < this .size();i++)
			objects.add(this.getObject(i));

		objects.sort(Comparator.comparing(object -> {
			if(object != null && object.hasKey(key))
				return object.getString(key);
			else
				return null;
		}, Comparator.nullsLast(Comparator.naturalOrder())));

		return new JsonArray(objects);
	}

	@Override
	public final String render() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		boolean hasValue = false;
		for(JsonValue value : items) {
			if(value != null) {
				if(hasValue)
					sb.append(",");
				else
					hasValue = true;
				sb.append(value.render());
			}
		}

		sb.append("]");
		return sb.toString();
	}

	@Override
	public final String toString() {
		return render();
	}
}
