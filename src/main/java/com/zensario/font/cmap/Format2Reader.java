/*
 * Reads a format 2 subtable, where the high byte of a code chooses a subheader. It first reads 256
 * subheader keys and then the subheaders, each 8 bytes holding first code, entry count, id delta
 * and range offset. The glyph index array starts right after the subheaders. Subheader 0 maps
 * single-byte codes straight from the start of that array. Every other subheader is applied once
 * for each high byte whose key selects it.
 */
package com.zensario.font.cmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Format2Reader extends CmapSubtableReader
{
	private final List segments = new ArrayList();
	private long subHeadersOffset;

	@Override
	public final void parse() throws IOException
	{
		stream.skip(4);

		// the largest subHeaderKey determines how many subheaders follow
		int maxSubHeaderKey = 0;
		int[] subHeaderKeys = new int[256];
		for (int i = 0; i < 256; ++i)
		{
			int subHeaderKey = stream.readUnsignedShort();
			subHeaderKeys[i] = subHeaderKey;
			maxSubHeaderKey = Math.max(subHeaderKey, maxSubHeaderKey);
		}

		// Keys are byte offsets into the subheader array, that is index times 8, so a largest key
		// of 16 gives 3 subheaders.
		int segmentCount = maxSubHeaderKey / 8 + 1;

		for (int i = 0; i < segmentCount; ++i)
		{
			int firstCode = stream.readUnsignedShort();
			int entryCount = stream.readUnsignedShort();
			short idDelta = stream.readShort();
			int idRangeOffset = stream.readUnsignedShort();
			segments.add(new SegmentHeader(firstCode, entryCount, idDelta, idRangeOffset));
		}

		// The stream now sits just past the last subheader, at the start of the glyph index array,
		// which both branches below address from.
		subHeadersOffset = stream.getPosition();

		for (int i = 0; i < segments.size(); ++i)
		{
			SegmentHeader header = (SegmentHeader)segments.get(i);
			if (i == 0)
			{
				int firstCode = header.firstCode;
				for (int j = 0; j < header.entryCount; ++j)
				{
					int charCode = firstCode + j;
					// Subheader 0 reads glyph j directly from the start of the array and applies
					// no id delta.
					stream.seek(subHeadersOffset + ((long) j << 1));
					mapGlyph(charCode, stream.readUnsignedShort());
				}
			}
			else
			{
				int firstCode = header.firstCode;
				// The range offset counts from that subheader's own range offset field. Subheader
				// i starts (segmentCount - i) * 8 bytes before the array, and the field is 6 bytes
				// into it.
				long glyphArrayOffset = subHeadersOffset - ((long) (segmentCount - i) << 3) + 6 + header.idRangeOffset;
				for (int k = 0; k < 256; ++k)
				{
					// Only high bytes whose key selects this subheader are expanded. High bytes
					// that select subheader 0 are left to the single-byte branch.
					if (subHeaderKeys[k] / 8 != i)
					{
						continue;
					}
					for (int j = 0; j < header.entryCount; ++j)
					{
						// For example, high byte 0x81 with firstCode 0x40 and j = 2 gives code
						// 0x8142.
						int charCode = (k << 8) + (firstCode + j);
						stream.seek(glyphArrayOffset + ((long) j << 1));
						int glyphIndex = stream.readUnsignedShort();
						// Glyph 0 stays 0. Otherwise the delta wraps modulo 65536, so glyph 3 with
						// delta -5 gives 65534.
						mapGlyph(charCode, glyphIndex == 0 ? 0 : (glyphIndex + header.idDelta + 65536) % 65536);
					}
				}
			}
		}
	}
}
