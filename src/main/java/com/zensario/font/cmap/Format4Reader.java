/*
 * Reads a format 4 subtable of segments. It loads the end-code, start-code, delta and range-offset
 * arrays, notes where the glyph id array begins, and then walks every code of every segment. A
 * code's glyph comes either from adding the delta or from a lookup in the glyph id array. Codes
 * whose lookup finds 0 are not mapped, and codes in 0xF000 to 0xF0FF can be folded to their low
 * byte.
 */
package com.zensario.font.cmap;

import java.io.IOException;

public final class Format4Reader extends CmapSubtableReader
{
	private final boolean maskHighByte;
	private int segmentCount;
	private int[] startCodes;
	private int[] endCodes;
	private int[] idDeltas;
	private int[] idRangeOffsets;
	private long glyphIdArrayOffset;

	public Format4Reader(boolean maskHighByte)
	{
		this.maskHighByte = maskHighByte;
	}

	@Override
	public final void parse() throws IOException
	{
		stream.skip(4);
		final int segCount2 = stream.readUnsignedShort();
		// The header stores the segment count doubled, so 20 means 10 segments.
		segmentCount = segCount2 / 2;
		// Skips searchRange, entrySelector and rangeShift.
		stream.skip(6);
		endCodes = readShortArray(segmentCount);
		// Skips the reserved pad that sits between the end codes and the start codes.
		stream.skip(2);
		startCodes = readShortArray(segmentCount);
		idDeltas = readShortArray(segmentCount);
		idRangeOffsets = readShortArray(segmentCount);
		// This is the end of the range offset array and the start of the glyph id array, which the
		// range-offset lookup below needs.
		glyphIdArrayOffset = stream.getPosition();

		// iterate through all the segments
		for (int i = 0; i < segmentCount; ++i)
		{
			int ec = endCodes[i];
			int charCode = startCodes[i];
			// The check on 65535 stops at the closing 0xFFFF code, so that code is never mapped
			// even when a segment ends there.
			while (charCode <= ec && charCode != 65535)
			{
				int glyphIndex;
				// Deltas are read unsigned, and the 0xFFFF mask makes the addition wrap. For
				// example, code 65 with delta 65535 (meaning -1) gives glyph 64.
				if (idRangeOffsets[i] == 0)
					glyphIndex = (charCode + idDeltas[i]) & 0xFFFF;
				else
				{
					// idRangeOffset is relative to its own slot in the idRangeOffset array
					long offset = glyphIdArrayOffset
							+ idRangeOffsets[i]
							+ ((long)(charCode - startCodes[i]) << 1)
							+ ((long)(i - segmentCount) << 1);
					stream.seek(offset);
					int t = stream.readUnsignedShort();
					// A 0 in the glyph id array marks the code as missing, and -1 keeps it out of
					// the map. In the delta branch, by contrast, glyph 0 is still mapped.
					glyphIndex = (t != 0) ? (t + idDeltas[i]) & 0xFFFF : -1;
				}
				if (glyphIndex != -1)
				{
					int newCharCode;
					// With masking on, only codes 0xF000 to 0xF0FF are folded: 0xF041 becomes
					// 0x41, and every other code is kept as it is.
					if (!maskHighByte || (charCode & 0xFF00) != 0xF000)
						newCharCode = charCode;
					else
						newCharCode = charCode & 0xFF;
					mapGlyph(newCharCode, glyphIndex);
				}
				++charCode;
			}
		}
	}

	private int[] readShortArray(int count) throws IOException
	{
		int[] array = new int[count];
		for (int i = 0; i < count; ++i)
			array[i] = stream.readUnsignedShort();
		return array;
	}
}
