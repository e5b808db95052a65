package com.zensario.pdf.syntax.objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Just a very generic object to store values until they can be written to a stream.
 */
public final class PdfArray {

	private final List<Object> items = new ArrayList<>();

	public PdfArray(Object... values) {
		this.items.addAll(Arrays.asList(values));
	}

	/**
	 * Adds a new value to the end of the list.
	 * @param item  value to append.
	 */
	public final void add(Object item) {
		items.add(item);
	}

	/**
	 * Returns the string form of the array (used for the PDF stream).
	 */
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < items.size(); i++) {
			if (i != 0) {
				sb.append(" ");
			}
			// Items are written through their toString form, so an indirect object appears as a
			// reference such as "5 0 R".
			sb.append(items.get(i));
		}
		return sb.append("]").toString();
	}
}
