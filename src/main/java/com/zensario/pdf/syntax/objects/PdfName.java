package com.zensario.pdf.syntax.objects;

import com.zensario.pdf.PdfUtils;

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
		// The same encoding as PdfString, so a name is written in string-literal form.
		return PdfUtils.toUnicodeLiteral(value);
	}
}
