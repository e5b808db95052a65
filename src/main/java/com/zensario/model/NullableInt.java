/*
 * Wraps an int, used by SchemaHelper to carry a column's JDBC type for a null value, and renders
 * itself as the text null.
 */
package com.zensario.model;

public final class NullableInt {

	/**
	 * Boxed from the int constructor argument, so it is never null and getValue cannot fail on
	 * unboxing.
	 */
	private final Integer value;

	public NullableInt(int pValue) {
		value = pValue;
	}

	public final int getValue() {
		return value;
	}

	@Override
	public final String toString() {
		return "null";
	}
}
