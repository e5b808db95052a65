/*
 * Writes big-endian integers and raw bytes into a byte array of fixed size, moving forward one
 * position at a time. The array never grows, so writing past its size throws an index exception.
 * Bytes that are never written stay zero, and callers use this to fill the padding.
 */
package com.zensario.font.subset;

final class ByteWriter {
	private final byte[] buffer;
	private int position;

	ByteWriter(int size) {
		buffer = new byte[size];
	}

	final byte[] getBuffer() {
		return buffer;
	}

	final void writeUInt16(int i) {
		// Only the low 16 bits are written, so 0x12345 is stored as 0x23, 0x45.
		buffer[position++] = (byte) (i >> 8);
		buffer[position++] = (byte) i;
	}

	final void writeUInt32(int i) {
		buffer[position++] = (byte) (i >> 24);
		buffer[position++] = (byte) (i >> 16);
		buffer[position++] = (byte) (i >> 8);
		buffer[position++] = (byte) i;
	}

	final void writeString(String string) {
		// Uses the platform default charset.
		this.writeBytes(string.getBytes());
	}

	final void writeBytes(byte[] array) {
		int length = array.length;
		System.arraycopy(array, 0, buffer, position, length);
		position += length;
	}

	// advances the position to the next 4-byte boundary
	final void writePaddedBytes(byte[] array) {
		int length = array.length;
		System.arraycopy(array, 0, buffer, position, length);
		// Addition binds before &, so the position moves by the length rounded up to a multiple of
		// 4. A 5-byte array moves it by 8 and leaves 3 zero bytes.
		position += length + 3 & ~3;
	}
}
