package com.zensario.pdf.syntax.objects;

import com.zensario.util.ByteBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A PDF Dictionary object.
 */
public class PdfDictionary implements PdfValue {

	private final Map<String, Object> entries = new LinkedHashMap<String, Object>();

	/**
	 * Adds a new value to the map.
	 * @param key    name key (must start with "/").
	 * @param value  corresponding value.
	 */
	public final void put(String key, Object value) {
		if (key == null) {
			throw new NullPointerException("name_cannot_be_null");
		}
		if (!key.startsWith("/")) {
			throw new IllegalArgumentException("name_must_start_with_/(" + key + ")");
		}
		// A LinkedHashMap keeps insertion order; putting a key again replaces its value but keeps
		// its first position.
		entries.put(key, value);
	}

	/**
	 * Compiles the objects values using string for all elements that aren't PdfValue objects and returns the result.
	 */
	@Override
	public final byte[] getBytes() {
		ByteBuilder bb = new ByteBuilder(200);
		bb.writeString("<<\r\n");
		for (Map.Entry<String, Object> entry : entries.entrySet()) {
			Object object = entry.getValue();
			// PdfValue entries are written as raw bytes, so encoded strings are not passed through
			// a platform charset; other values use toString.
			if (object instanceof PdfValue) {
				bb.writeString(entry.getKey() + " ");
				bb.writeBytes(((PdfValue) object).getBytes());
				bb.writeString("\r\n");
			} else {
				bb.writeString(entry.getKey() + " " + object + "\r\n");
			}
		}
		bb.writeString(">>");
		return bb.toByteArray();
	}

	/**
	 * Returns the dictionary represented in the string form necessary for building a PDF stream.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<<\r\n");
		for (Map.Entry<String, Object> entry : entries.entrySet()) {
			// Unlike getBytes, every value is written through toString, PdfValue or not.
			sb.append(entry.getKey()).append(" ").append(entry.getValue()).append("\r\n");
		}
		sb.append(">>");
		return sb.toString();
	}

}
