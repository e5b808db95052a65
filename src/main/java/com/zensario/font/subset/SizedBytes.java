/*
 * Pairs a padded table buffer with its true length, and computes the table checksum over the
 * buffer.
 */
package com.zensario.font.subset;

final class SizedBytes {
	private final int size;
	public final byte[] data;

	SizedBytes(byte[] data, int size) {
		this.data = data;
		this.size = size;
	}

	final int getSize() {
		return size;
	}

	/**
	 * Sums each byte position within the 4-byte groups in its own total. Trailing bytes beyond a
	 * multiple of 4 are not counted.
	 */
	final int checksum() {
		byte[] bytes = data;
		int sum0 = 0;
		int sum1 = 0;
		int sum2 = 0;
		int sum3 = 0;
		int index = 0;
		int length = bytes.length;
		int length4 = length / 4;
		for (int i = 0; i < length4; ++i) {
			sum0 += bytes[index++] & 0xFF;
			sum1 += bytes[index++] & 0xFF;
			sum2 += bytes[index++] & 0xFF;
			sum3 += bytes[index++] & 0xFF;
		}
		// Shifting the column sums into place gives the same result as adding the big-endian
		// 32-bit words with wrap-around. For example, the bytes 00 00 01 02 00 00 00 03 give
		// 0x105.
		return sum3 + (sum2 << 8) + (sum1 << 16) + (sum0 << 24);
	}
}
