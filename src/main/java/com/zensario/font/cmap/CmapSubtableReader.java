/*
 * Base class for readers that each decode one cmap subtable into a shared map from character code
 * to glyph metrics. open binds the target map, the font and the font's stream, and it must run
 * before parse. parse is written by each subclass: it reads its format from the stream and reports
 * every code and glyph pair through mapGlyph, which also looks up the glyph's advance width in the
 * font.
 */
package com.zensario.font.cmap;

import com.zensario.font.GlyphMetrics;
import com.zensario.font.TrueTypeFont;
import com.zensario.util.RandomAccessStream;

import java.io.IOException;
import java.util.Map;

public abstract class CmapSubtableReader
{
	private Map<Integer, GlyphMetrics> glyphMap;
	private TrueTypeFont font;
	protected RandomAccessStream stream;

	public final void open(Map<Integer, GlyphMetrics> glyphMap, TrueTypeFont font)
	{
		this.glyphMap = glyphMap;
		this.font = font;
		this.stream = font.getReader();
	}

	public abstract void parse() throws IOException;

	protected final void mapGlyph(int charCode, int glyphIndex)
	{
		// Map.put replaces any earlier entry, so if a code is mapped twice the later mapping wins.
		glyphMap.put(charCode, new GlyphMetrics(charCode, glyphIndex, font.getAdvanceWidth(glyphIndex)));
	}
}
