package com.zensario.pdf.syntax.objects;

import com.zensario.pdf.syntax.structure.DocumentWriter;
import com.zensario.util.AppUtils;
import com.zensario.util.FileIoUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;

public final class PdfJpegImage extends PdfImage {

	private final File file2;

	public PdfJpegImage(DocumentWriter writer, String name, File file) {
		super(writer, name, file);

		this.file2 = file;
		// The DCTDecode filter can directly use the Jpeg data
		setFilter(new PdfArray("/DCTDecode"));
	}

	@Override
	@SneakyThrows
	protected final byte[] readContent() {
		InputStream in = null;
		ByteArrayOutputStream reply = null;

		try {
			// Read it as a buffered input stream
			in = new BufferedInputStream(Files.newInputStream(file2.toPath()));

			// Read the header so we can scan the file pulling out information
			reply = new ByteArrayOutputStream();
			JpegMarkerReader reader = new JpegMarkerReader(in);
			DataInput input = reader.getInput();

			// Return the image portion minus any ICC_Profile blocks.
			outer: while (true) {
				int marker = reader.readMarker();
				switch (marker) {
					case 0xD8: // Start of Image (SOI) marker (FFD8)
						reply.write(0xFF);
						reply.write(marker);
						break;
					case 0xD9: // End of Image (EOI) marker (FFD9)
					// Scan data is copied unchanged to the end of the file, because markers inside
					// entropy-coded data cannot be parsed this way.
					case 0xDA: // Start of Scan marker (FFDA)
						reply.write(0xFF);
						reply.write(marker);
						// Copy the rest of the file unchanged
						IOUtils.copy(in, reply);
						break outer;
					case 0xE2: // ICC_Profile (FFE2)
						boolean cmyk = false;
						// Peeking at 14 bytes (two of length, eleven of name and one terminator)
						// fits inside the mark limit of 16, so reset returns to the segment start.
						in.mark(16);
						try {
							reader.readLength();
							byte[] b = new byte[11];
							input.readFully(b);
							// skip the final null text byte
							input.skipBytes(1);
							String s = new String(b, StandardCharsets.US_ASCII);
							// Only APP2 segments named ICC_PROFILE are dropped; other APP2
							// segments fall through to the default case and are copied.
							cmyk = "ICC_PROFILE".equals(s);
						} finally {
							in.reset();
						}
						if (cmyk) {
							reader.skipSegment();
							break;
						}
					default:
						reply.write(0xFF);
						reply.write(marker);

						// Read the length
						int length = reader.readLength();
						// The length is copied big-endian, as it was read, so the copied segment
						// keeps its original header.
						reply.write((length >>> 8) & 0xFF);
						reply.write(length & 0xFF);

						// Copy data
						int read, bufferSize = 2048;
						byte[] buffer = new byte[bufferSize];
						// Copies length - 2 bytes in chunks of up to 2048 bytes.
						for (int todo = length - 2; todo > 0; todo -= read) {
							read = Math.min(buffer.length, todo);
							input.readFully(buffer, 0, read);
							reply.write(buffer, 0, read);
						}
						break;
				}
			}
			return reply.toByteArray();

		} finally {
			FileIoUtils helper = AppUtils.textHelper;
			helper.closeQuietly(in, reply);
		}
	}
}
