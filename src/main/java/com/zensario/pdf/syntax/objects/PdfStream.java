package com.zensario.pdf.syntax.objects;

import com.zensario.pdf.PdfWriter;
import com.zensario.pdf.syntax.filter.Filter;
import com.zensario.pdf.syntax.structure.DocumentWriter;

import java.io.IOException;

public abstract class PdfStream extends PdfIndirectObject {

	private byte[] bytes;
	private final boolean compress;
	private PdfArray filter;

	protected PdfStream(DocumentWriter writer) {
		this(writer, true);
	}

	protected PdfStream(DocumentWriter writer, boolean compress) {
		super(writer);
		this.compress = compress;
	}

	protected final void setFilter(PdfArray filter) {
		this.filter = filter;
	}

	@Override
	public final void write(PdfWriter writer) throws IOException {
		bytes = readContent();
		// An explicit filter, such as DCTDecode for JPEG, keeps the data unchanged and skips Flate
		// compression.
		if (filter != null) {
			put("/Filter", filter);

		} else if (getWriter().isFinished()) {
			// Flate-compress the content while the writer's flag is set
			bytes = Filter.INSTANCE.filter(bytes);
			put("/Filter", new PdfArray("/FlateDecode"));
		}

		// The length is set after any compression, so it counts the bytes actually written.
		put("/Length", bytes.length);
		super.write(writer);
	}

	@Override
	protected final void writeBody(PdfWriter writer) throws IOException {
		writer.writeLine("stream");
		writer.write(bytes);
		// The extra CRLF comes after the data and is not counted in /Length.
		if (compress) {
			writer.writeText("\r\n");
		}
		writer.writeLine("endstream");
		// The content is dropped after writing to free memory; a second write reads the content
		// again.
		bytes = null;
	}

	/**
	 * This method is invoked inside write to get the bytes that should be written in the body of the stream
	 */
	protected abstract byte[] readContent();
}
