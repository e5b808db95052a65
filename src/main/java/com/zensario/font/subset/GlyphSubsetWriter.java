/*
 * Builds the subset for a CFF-based font by sorting the requested glyph ids and handing them to
 * CffSubsetter.
 */
package com.zensario.font.subset;

import com.zensario.font.TrueTypeFont;
import com.zensario.font.cff.CffSubsetter;
import com.zensario.util.RandomAccessStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

final class GlyphSubsetWriter {
	private final TrueTypeFont font;
	private final RandomAccessStream stream;

	GlyphSubsetWriter(TrueTypeFont font) {
		this.font = font;
		stream = font.getReader();
	}

	final byte[] subsetGlyphs(Set<Integer> integers) throws IOException {
		ArrayList list = new ArrayList(integers);
		// Sorting gives CffSubsetter the ids in ascending order.
		Collections.sort(list);
		return new CffSubsetter(font).subset(list);
	}
}
