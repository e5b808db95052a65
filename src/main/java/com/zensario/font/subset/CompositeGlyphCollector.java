/*
 * Expands a set of requested glyph ids into every glyph the subset needs. It keeps the valid ids,
 * adds glyph 0, and then works through a list that grows as it goes. Each composite glyph it finds
 * adds its component glyphs, and those are in turn checked for components of their own. The loca
 * offsets and the glyf offset locate each glyph in the font's stream, and the result comes back
 * sorted.
 */
package com.zensario.font.subset;

import com.zensario.font.TrueTypeFont;
import com.zensario.util.RandomAccessStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class CompositeGlyphCollector {
	private final RandomAccessStream stream;
	private final int glyfOffset;
	private final int[] locaOffsets;
	private List<Integer> glyphIds;

	CompositeGlyphCollector(TrueTypeFont font) {
		stream = font.getReader();
		locaOffsets = font.getLocaOffsets();
		glyfOffset = font.getGlyfOffset();
	}

	final List<Integer> collectGlyphs(Set<Integer> integers) throws IOException {
		// With no loca offsets there is no glyf data to walk, so the result is empty.
		if (locaOffsets == null) {
			return new ArrayList<Integer>();
		}
		glyphIds = new ArrayList<Integer>();
		for (Integer glyphId : integers) {
			if (glyphId != null && isValidGlyph(glyphId)) {
				glyphIds.add(glyphId);
			}
		}
		// Glyph 0 is always kept when it exists, even if the caller did not ask for it.
		if (!glyphIds.contains(0) && isValidGlyph(0)) {
			glyphIds.add(0);
		}
		// Components are appended to this work list as they are found, so the loop reaches nested
		// composites. glyphIds.contains stops any glyph from being queued twice.
		ArrayList<Integer> clone = new ArrayList<Integer>(glyphIds);
		for (int k = 0; k < clone.size(); k++) {
			int glyphId = clone.get(k);
			int start = locaOffsets[glyphId];
			int length = locaOffsets[glyphId + 1] - start;
			// Empty glyphs, where two loca entries are equal, have no header to read.
			if (start >= 0 && length > 0) {
				stream.seek(glyfOffset + start);
				short numberOfContours = stream.readShort();
				// a negative contour count marks a composite glyph
				if (numberOfContours < 0) {
					// Skips the bounding box (xMin, yMin, xMax, yMax) to reach the first
					// component.
					stream.skip(8);
					while (true) {
						int flags = stream.readUnsignedShort();
						int subGlyphId = stream.readUnsignedShort();
						if (isValidGlyph(subGlyphId) && !glyphIds.contains(subGlyphId)) {
							glyphIds.add(subGlyphId);
							clone.add(subGlyphId);
						}
						// Bit 32 means more components follow. Without it this component is the
						// last, and its arguments need not be skipped.
						if ((flags & 32) != 0) {
							// skip the arguments and the transformation of this component
							int n2 = (flags & 1) != 0 ? 4 : 2;
							n2 += (flags & 8) != 0 ? 2 : ((flags & 64) != 0 ? 4 : 0);
							n2 += (flags & 128) != 0 ? 8 : 0;
							stream.skip(n2);
							continue;
						}
						break;
					}
				}
			}
		}
		// GlyfWriter walks this list in step with ascending glyph ids, so it must stay sorted.
		Collections.sort(glyphIds);
		return glyphIds;
	}

	private boolean isValidGlyph(int glyphId) {
		// Loca holds one more offset than there are glyphs, so 11 offsets allow ids 0 through 9.
		return glyphId >= 0 && glyphId < locaOffsets.length - 1;
	}
}
