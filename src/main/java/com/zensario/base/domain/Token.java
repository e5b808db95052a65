/*
 * Wraps a single string value that is set once and never changed.
 */
package com.zensario.base.domain;

public final class Token {
	private final String value;

	public Token(String p_value) {
		value = p_value;
	}

	public final String getValue() {
		return value;
	}
}
