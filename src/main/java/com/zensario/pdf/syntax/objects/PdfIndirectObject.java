/*
 * Base for numbered PDF objects: construction registers the object with a DocumentWriter to get
 * its number, put gathers dictionary entries, and write emits header, dictionary, the writeBody
 * hook and endobj; write and toString both reject number 0.
 */
package com.zensario.pdf.syntax.objects;

import com.zensario.pdf.PdfWriter;
import com.zensario.pdf.syntax.structure.DocumentWriter;

import java.io.IOException;
import java.util.Locale;

public abstract class PdfIndirectObject {

	private DocumentWriter writer;
	private int objectNumber;
	private int generation;
	private PdfDictionary dictionary;

	protected PdfIndirectObject(DocumentWriter writer) {
		if (writer != null) {
			this.writer = writer;
			// addObject returns the object count before adding, which starts at 1, so only a null
			// writer leaves number 0.
			objectNumber = writer.addObject(this);
		}
	}

	/** Returns the writer to which this object belongs to. */
	public final DocumentWriter getWriter() {
		return writer;
	}

	public final void put(String key, Object val) {
		if (dictionary == null) {
			dictionary = new PdfDictionary();
		}
		dictionary.put(key, val);
	}

	public void write(PdfWriter writer) throws IOException {
		checkNumbered();

		writer.writeFormatted("%d %d obj", objectNumber, generation);
		if (dictionary != null) {
			writer.write(dictionary.getBytes());
			writer.writeLine("");
		}
		writeBody(writer);
		writer.writeLine("endobj");
	}

	/**
	 * Empty by default; subclasses write their body here.
	 */
	protected void writeBody(PdfWriter writer) throws IOException {}

	@Override
	public String toString() {
		checkNumbered();
		return String.format(Locale.ENGLISH, "%d %d R", objectNumber, generation);
	}

	private void checkNumbered() {
		if (objectNumber == 0) {
			throw new IllegalStateException("illegal_indirect_object");
		}
	}
}
