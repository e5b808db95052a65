/*
 * Encodes a list of glyph offsets as a loca table, in the font's short or long format.
 */
package com.zensario.font.subset;

import com.zensario.font.TrueTypeFont;

final class LocaWriter {
	private final boolean isShortFormat;
	private int[] glyphOffsets;

	LocaWriter(TrueTypeFont font) {
		isShortFormat = font.isShortLocaFormat();
	}

	final SizedBytes buildLoca(int[] glyphOffsets) {
		this.glyphOffsets = glyphOffsets;
		int offsetCount = this.glyphOffsets.length;
		// For example, 11 offsets take 22 bytes in short format or 44 in long, and the buffer is
		// rounded up to a multiple of 4, such as 24.
		int locaLength = isShortFormat ? offsetCount << 1 : offsetCount << 2;
		return new SizedBytes(encodeOffsets(locaLength), locaLength);
	}

	private byte[] encodeOffsets(int length) {
		ByteWriter writer = new ByteWriter(length + 3 & ~3);
		for (int glyphOffset : glyphOffsets) {
			if (isShortFormat) {
				// Short format stores half the offset, so every offset must be even or its low bit
				// is lost.
				writer.writeUInt16(glyphOffset / 2);
				continue;
			}
			writer.writeUInt32(glyphOffset);
		}
		return writer.getBuffer();
	}
}
