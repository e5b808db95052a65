package com.zensario.pdf.syntax.objects;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class JpegMarkerReader {

	/** Data input over the JPEG stream. */
	private final DataInput input;

	/**
	 * Constructs a new JpegMarkerReader object that reads from the specified input stream.
	 */
	public JpegMarkerReader(InputStream in) {
		this.input = new DataInputStream(in);
	}

	/** Returns the DataInput stored in this object. */
	public final DataInput getInput() {
		return input;
	}

	/**
	 * Advances past the next FFh prefix and returns the marker code that follows it.
	 */
	public final int readMarker() throws IOException {
		int reply;

		// Scan to the marker prefix (FFh)
		while ((reply = input.readByte() & 0xff) != 0xff) {
		}

		// Return the marker code following the prefix.
		return input.readByte() & 0xff;

	}

	/**
	 * Reads the two-byte big-endian segment length, which includes the two length bytes themselves.
	 */
	public final int readLength() throws IOException {
		return input.readUnsignedShort();
	}

	/** Skips the rest of the current segment. */
	public final void skipSegment() throws IOException {
		// The length includes its own two bytes, so a length of 2 skips nothing; a value below 2
		// gives a negative count, which skips nothing.
		input.skipBytes(readLength() - 2);
	}
}
