/*
 * Assembles a whole PDF file: after the header, the DocumentWriter writes each object while its
 * byte offset is recorded in the xref table, then the table and a trailer follow, the trailer
 * pointing back to the table and giving the object count as /Size.
 */
package com.zensario.pdf.syntax.structure;

import com.zensario.pdf.PageArea;
import com.zensario.pdf.PdfWriter;
import com.zensario.pdf.syntax.objects.PdfInfo;
import com.zensario.util.AppUtils;

import java.io.IOException;

public final class PdfDocument {

	private final Placeholder objectRegistry;

	private final DocumentWriter writer;

	private final XrefTable xref;

	private final Trailer trailer;

	private final String documentId;

	public PdfDocument(PageArea pageArea) {
		// The same random hex identifier fills both /ID entries of the trailer.
		this.documentId = "<" + AppUtils.generateRandomHex() + ">";
		this.objectRegistry = new Placeholder();
		this.writer = new DocumentWriter(this, pageArea);
		this.xref = new XrefTable();
		// The trailer needs the catalog that the DocumentWriter constructor creates, so the writer
		// must be built first.
		this.trailer = new Trailer(documentId, writer.getDocumentStore());
	}

	public void addInfo(String title, String author, String subject, String keywords) {
		trailer.setInfo(new PdfInfo(writer, title, author, subject, keywords));
	}

	public DocumentWriter getWriter() {
		return writer;
	}

	public void addXrefOffset(long offset) {
		xref.addEntry(offset);
	}

	public void writeDocument(PdfWriter writer) throws IOException {
		writer.writeLine("%PDF-1.4");
		// this line contains high-byte characters
		writer.writeLine("%\u00e2\u00e3\u00cf\u00d3");

		// Write the document objects
		this.writer.writeObjects(writer);

		// Write the XrefTable
		int xrefOffset = writer.size();
		// The offset is taken before this call, so startxref points at the xref keyword.
		xref.writeTable(writer);
		trailer.setXrefOffset(xrefOffset);

		// Write the trailer
		trailer.setSize(this.writer.getObjectCount());
		trailer.write(writer);
	}

}
