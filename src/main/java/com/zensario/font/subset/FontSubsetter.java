/*
 * Builds a subset font from a set of glyph ids. It collects those glyphs and their composite
 * components, copies their glyf data, and rebuilds loca from the new offsets. For a font that
 * answers isOtto, it instead returns a CFF subset of the caller's original set. Otherwise it
 * assembles a new sfnt from the rebuilt glyf and loca tables and the font's other required tables.
 */
package com.zensario.font.subset;

import com.zensario.font.TrueTypeFont;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public final class FontSubsetter {
	private final TrueTypeFont font;
	private final Set<Integer> glyphIds;

	public FontSubsetter(TrueTypeFont font, Set<Integer> glyphIds) {
		this.font = font;
		this.glyphIds = glyphIds;
	}

	public final byte[] subset() {
		try {
			CompositeGlyphCollector glyphCollector = new CompositeGlyphCollector(font);
			List<Integer> glyphIds = glyphCollector.collectGlyphs(this.glyphIds);
			GlyfWriter glyfWriter = new GlyfWriter(font);
			SizedBytes glyf = glyfWriter.buildGlyf(glyphIds);
			LocaWriter locaWriter = new LocaWriter(font);
			SizedBytes loca = locaWriter.buildLoca(glyfWriter.getNewLocaOffsets());
			// The glyf and loca built above are not passed on this path, and the CFF subsetter
			// gets the uncollected set.
			if (font.isOtto()) {
				return new GlyphSubsetWriter(font).subsetGlyphs(this.glyphIds);
			}
			return new SfntAssembler(font).assemble(glyf, loca);
		}
		catch (IOException e) {
			// I/O failures are rethrown unchecked, so subset declares no checked exception.
			throw new RuntimeException(e);
		}
	}
}
