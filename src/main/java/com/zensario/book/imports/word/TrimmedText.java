/*
 * Wraps a string whose toString trims surrounding whitespace and gives null for a null value.
 */
package com.zensario.book.imports.word;

import org.apache.commons.lang3.StringUtils;

final class TrimmedText {
	private final String value;

	TrimmedText(String value) {
		this.value = value;
	}

	@Override
	public final String toString() {
		return StringUtils.trim(value);
	}
}
