package com.zensario.pdf.syntax.objects;

import java.nio.charset.StandardCharsets;

/**
 * A PDF Name object.
 */
public final class PdfName implements PdfValue {

	private final String value;

	public PdfName(String value) {
		this.value = value;
	}

	/**
	 * Returns the byte array representation of the string's value.
	 */
	@Override
	public final byte[] getBytes() {
		// A name is written as a solidus followed by its characters, with irregular bytes as #xx escapes.
		StringBuilder sb = new StringBuilder("/");
		for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xFF;
			if (c < 0x21 || c > 0x7E || "#()<>[]{}/%".indexOf(c) >= 0) {
				sb.append(String.format("#%02X", c));
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
