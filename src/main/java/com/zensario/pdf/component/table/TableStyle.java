/*
 * Immutable holder for a table style name, which may be null.
 */
package com.zensario.pdf.component.table;

/**
 * Named table style.
 *
 */
public final class TableStyle {
	private final String name;

	public TableStyle (String name) {
		this.name = name;
	}

	public final String getName() {
		return (name);
	}

}
