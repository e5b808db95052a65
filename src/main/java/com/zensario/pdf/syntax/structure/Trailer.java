/*
 * Holds the trailer dictionary and the xref offset, and writes them followed by startxref and the
 * end-of-file marker.
 */
package com.zensario.pdf.syntax.structure;

import com.zensario.pdf.PdfWriter;
import com.zensario.pdf.syntax.document.DocumentCatalog;
import com.zensario.pdf.syntax.objects.PdfArray;
import com.zensario.pdf.syntax.objects.PdfDictionary;
import com.zensario.pdf.syntax.objects.PdfInfo;

import java.io.IOException;

/**
 * Represents the trailer of a PDF document.
 */
final class Trailer {

	private final PdfDictionary trailerDict;

	private int startXref;

	Trailer(final String documentId, final DocumentCatalog root) {
		trailerDict = new PdfDictionary();
		trailerDict.put("/ID", new PdfArray(documentId, documentId));
		trailerDict.put("/Root", root);
	}

	final void setInfo(PdfInfo info) {
		trailerDict.put("/Info", info);
	}

	final void setXrefOffset(int offset) {
		startXref = offset;
	}

	final void setSize(int size) {
		trailerDict.put("/Size", size);
	}

	final void write(PdfWriter writer) throws IOException {
		writer.writeLine("trailer");
		// toString is used here, so each value prints through its own toString, e.g. /Info as its
		// 'n g R' reference.
		writer.writeLine(trailerDict.toString());
		writer.writeLine("startxref");
		// setXrefOffset must run first; otherwise startxref writes 0.
		writer.writeInt(startXref);
		writer.writeText("%%EOF");
	}

}
