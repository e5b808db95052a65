package com.zensario.pdf.syntax.structure;

/**
 * Represents a single entry in the PDF cross-reference table, containing an object's offset within the document.
 */
final class XrefEntry {

	/** File offset of the object being referenced. */
	private final long offset;


	/**
	 * Constructs an XrefEntry with the specified file offset.
	 * @param offset  the file offset of the object.
	 */
	XrefEntry(long offset) {
		this.offset = offset;
	}

	@Override
	public String toString() {
		// Handle the special case for the documents first entry
		if (offset == 0) {
			// Return the free entry
			return "0000000000 65535 f\r\n";
		}

		// Convert to left-padded, ten digit string
		String s = Long.toString(offset);
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < 10; i++) {
			sb.append("0");
		}
		sb.append(s).append(" 00000 n\r\n");
		return sb.toString();
	}
}
