package com.zensario.font.cmap;

import java.io.IOException;

public final class Format6Reader extends CmapSubtableReader
{
	@Override
	public final void parse() throws IOException
	{
		// Skips length and language; codes then run consecutively from firstCode, one 16-bit glyph
		// index each.
		stream.skip(4);

		int firstCode = stream.readUnsignedShort();
		int entryCount = stream.readUnsignedShort();

		for (int i = 0; i < entryCount; ++i)
			mapGlyph(firstCode + i, stream.readUnsignedShort());
	}
}
