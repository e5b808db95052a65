/*
 * Reads a format 12 subtable as a list of groups. Each group maps a run of consecutive codes to
 * consecutive glyph ids.
 */
package com.zensario.font.cmap;

import java.io.IOException;

public final class Format12Reader extends CmapSubtableReader
{
	@Override
	public final void parse() throws IOException
	{
		// Skips the reserved, length and language fields that come before the group count.
		stream.skip(10);
		int groupCount = stream.readInt();
		for (int i = 0; i < groupCount; ++i)
		{
			int startCharCode = stream.readInt();
			int endCharCode = stream.readInt();
			int startGlyphIndex = stream.readInt();

			// For example, a group 0x41..0x43 with start glyph 10 maps 0x41 to 10, 0x42 to 11 and
			// 0x43 to 12.
			while (startCharCode <= endCharCode)
			{
				mapGlyph(startCharCode, startGlyphIndex);
				startCharCode++;
				startGlyphIndex++;
			}
		}
	}
}
