/*
 * String-keyed value store whose getString turns stored objects into text and reads numeric values
 * under keys ending in _TYPE as JDBC type codes.
 */
package com.zensario.api.domain;

import java.sql.JDBCType;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

class ValueMap {

	private static final Logger logger = Logger.getLogger(ValueMap.class.getName());

	private final Map<String, Object> values = new HashMap<>();

	void put(String key, Object value) {
		values.put(key, value);
	}

	final String getString(String key) {
		Object value = values.get(key);
		if (value == null) {
			// Missing keys and null values read as an empty string.
			return StringUtils.EMPTY;
		} else if (value instanceof String) {
			return (String) value;
		} else if (value instanceof Number) {
			Number number = (Number) value;
			// numeric *_TYPE values are JDBC type codes
			if (key.endsWith("_TYPE")) {
				try {
					// For example, DATA_TYPE 12 yields "VARCHAR". An unknown code makes valueOf
					// throw, which is logged, and the number's own text is returned instead.
					JDBCType jdbcType = JDBCType.valueOf(number.intValue());
					return jdbcType.getName();
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
		return value.toString();
	}

	@Override
	public String toString() {
		return values.toString();
	}

}
