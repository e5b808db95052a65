package com.zensario.pdf.syntax.objects;

import com.zensario.pdf.PdfUtils;

/**
 * A PDF String object.
 */
public final class PdfString implements PdfValue {

	private final String value;

	public PdfString(String value) {
		this.value = value;
	}

	/**
	 * Returns the encoded byte array representation of the string's value.
	 */
	@Override
	public final byte[] getBytes() {
		return PdfUtils.toUnicodeLiteral(value);
	}

	@Override
	public final String toString() {
		// This decodes the encoded bytes with the platform default charset.
		return new String(getBytes());
	}

}
