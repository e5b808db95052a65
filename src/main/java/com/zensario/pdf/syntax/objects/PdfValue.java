package com.zensario.pdf.syntax.objects;

/**
 * A generic PDF Object that allows the object to be marked as value.
 */
public interface PdfValue {

	/** Returns the array of bytes representing the <code>PdfValue</code>, ready for output. */
	byte[] getBytes();

}
