/*
 * Reads a format 0 subtable: after the length and language fields, one unsigned byte per code
 * gives the glyph for codes 0 through 255.
 */
package com.zensario.font.cmap;

import java.io.IOException;

public final class Format0Reader extends CmapSubtableReader
{
	@Override
	public final void parse() throws IOException
	{
		stream.skip(4);
		for (int i = 0; i < 256; ++i)
			mapGlyph(i, stream.readUnsignedByte());
	}
}
