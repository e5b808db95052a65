/*
 * Wraps a Writer so that text passed through the overridden appendRaw is forwarded to it and its
 * length is added to a running count. length reports that count, and toString is refused because
 * the text is not kept.
 */
package com.zensario.base.tool.text;

import java.io.IOException;
import java.io.Writer;

public final class CountingWriter extends XmlWriter {

	private final Writer writer;

	/**
	 * Counts UTF-16 chars, not bytes, and is increased before the write, so a failed write is
	 * still counted.
	 */
	private int charCount;

	public CountingWriter(Writer writer) {
		this.writer = writer;
	}

	@Override
	protected final void appendRaw(String str) {
		charCount += str.length();
		try {
			writer.write(str);
		} catch (IOException e) {
			// IOException is rethrown unchecked because appendRaw cannot declare it.
			throw new RuntimeException(e);
		}
	}

	public final void flush() {
		try {
			writer.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final String toString() {
		// Only the count survives, since text goes straight to the wrapped writer.
		throw new UnsupportedOperationException();
	}

	@Override
	public final int length() {
		return charCount;
	}
}
