package com.zensario.base.tool.bean;

import com.zensario.base.SchemaRegistry;
import com.zensario.base.tool.sql.schema.TableDefinition;
import com.zensario.model.Model;
import com.zensario.util.AppUtils;
import com.zensario.util.ValueConverter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Builds beans from string maps by reflection and passes leftover entries to a Model as
 * attributes.
 */
public final
class MapBinder {
	/**
	 * Creates a new instance of the specified {@link Class} and fills its non-final fields from the specified
	 * {@link Map}, matching is done on the lowercase snake_case form of the field names and the matched entries are
	 * removed from the given {@link Map}. If the instance is a {@link Model}, the remaining entries are added as
	 * attributes if the table of the specified {@link Class} in the {@link SchemaRegistry} has a matching column, else
	 * they will be ignored
	 */
	public final < M > M newBean(Class< M > clazz, Map< String, String > objectMap) {
		try {
			// The class needs an accessible no-argument constructor; otherwise the failure is
			// wrapped at the catch below.
			M bean = clazz.newInstance();
			// Not a copy: matched entries are removed from the caller's own map, so afterwards it
			// holds only the unmatched entries.
			Map< String, String > remains = objectMap;

			/* set every non-final field from the entry under its snake_case name */
			for (Field field : clazz.getDeclaredFields()) {
				/* skip the final fields - they can be set only by constructor */
				if (Modifier.isFinal(field.getModifiers())) continue;

				/* convert the field name to lowercase snake_case format */
				StringBuilder builder = new StringBuilder();
				String name = field.getName();
				// Each uppercase letter becomes "_" plus its lowercase form, e.g. "userId" ->
				// "user_id". A leading capital gives a leading "_".
				for (int i = 0; i < name.length(); i++) {
					char ch = name.charAt(i);
					if (Character.isUpperCase(ch)) {
						builder.append("_").append(Character.toLowerCase(ch));
					} else {
						builder.append(ch);
					}
				}
				// Every non-final field is set, even one with no entry; it then gets whatever the
				// converter returns for null.
				String key = builder.toString();

				/* set the new value using type converter */
				AppUtils.fieldAccessor.setField(field, bean, ValueConverter.convert(field.getType(), remains.get(key)));

				/* now we set the entry, let's remove it from the remaining map */
				remains.remove(key);
			}

			if (bean instanceof Model) {
				Model model = (Model)bean;

				/* set the database related fields of the object as attribute */
				TableDefinition table = SchemaRegistry.getInstance().getSchema().getTable(AppUtils.columnNamer.getBaseName(model
					.getClass()));
				// A Model whose table is not in the schema keeps the leftover entries only in the
				// map.
				if (table != null) {
					for (Entry< String, String > entry : remains.entrySet()) {
						// The column is looked up by the converted name, but the attribute is
						// stored under the original key.
						if (table.getColumn(AppUtils.columnNamer.ensureRPrefix(entry.getKey())) != null) {
							model.setAttribute(entry.getKey(), entry.getValue());
						}
					}
				}
			}

			return bean;
		} catch (Exception e) {
			// Reflection, conversion and attribute errors all leave as an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Works similar to {@link MapBinder#newBean(Class, Map)} but matches the entries on the unmodified field names and
	 * does not set the fields without an entry
	 */
	public final < M > M newBeanCopy(Class< M > clazz, Map< String, String > objectMap) {
		try {
			return fillBean(clazz, objectMap, clazz.newInstance());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fills an existing bean. Keys must equal field names exactly, and only fields declared on
	 * clazz itself are matched, not inherited ones.
	 */
	public static < M > M fillBean(Class< M > clazz, Map< String, String > objectMap, M bean) {
		Map< String, Field > fields = new HashMap<>();

		/* create the mapping, skip the final fields, key is the name of the field without any modification */
		for (Field field : clazz.getDeclaredFields()) {
			if (!Modifier.isFinal(field.getModifiers())) fields.put(field.getName(), field);
		}

		/* if an entry's key is a field of the object, then set that field then remove the entry from the map */
		List< String > keys = new ArrayList<>(objectMap.keySet());
		// Loops over a copy of the keys, because removing from the map while iterating its own key
		// set could throw ConcurrentModificationException.
		for (String key : keys) {
			Field field = fields.get(key);
			if (field != null) {
				/* set the new value */
				AppUtils.fieldAccessor.setField(field, bean, ValueConverter.convert(field.getType(), objectMap.get(key)));

				/* now we set the member, let's remove it from the mapping */
				objectMap.remove(key);
			}
		}

		if (bean instanceof Model) {
			Model model = (Model)bean;

			/* set the database related fields of the object as attribute */
			TableDefinition table = SchemaRegistry.getInstance().getSchema().getTable(AppUtils.columnNamer.getBaseName(model
				.getClass()));
			if (table != null) {
				for (Entry< String, String > entry : objectMap.entrySet()) {
					if (table.getColumn(AppUtils.columnNamer.ensureRPrefix(entry.getKey())) != null) {
						model.setAttribute(entry.getKey(), entry.getValue());
					}
				}
			}
		}

		return bean;
	}
}
