package com.zensario.pdf.syntax.structure;

import com.zensario.pdf.PdfWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the cross-reference (xref) table of a PDF document structure. Handles the creation and formatting ready for output to the document.
 */
final class XrefTable {

	/** The internal XrefEntry list. */
	private final List<XrefEntry> entries = new ArrayList<>();


	/**
	 * Constructs a cross-reference table and initializes it with the free first entry.
	 */
	XrefTable() {
		// The first entry in the xref table is always the free objects special entry
		entries.add(new XrefEntry(0));
	}

	/**
	 * Adds an entry to the XrefTable.
	 * @param offset  the address offset in the document of the internal object.
	 */
	final void addEntry(long offset) {
		entries.add(new XrefEntry(offset));
	}

	/**
	 * Writes the XrefTable to the provided PdfWriter.
	 * @param writer  the PdfWriter used to format the XrefTable ready for document output.
	 * @throws IOException when an error occurs while writing to the file.
	 */
	final void writeTable(PdfWriter writer) throws IOException {
		writer.writeLine("xref");
		// The single subsection starts at object 0, and its size includes the free entry. This
		// matches the count of one free entry plus one entry per written object.
		writer.writeLine("0 " + entries.size());
		for (XrefEntry entry : entries) {
			writer.writeText(entry.toString());
		}
	}
}
