/*
 * Copies only the chosen glyphs' outlines into a new glyf table and records new loca offsets for
 * every original glyph id. buildGlyf must run before getNewLocaOffsets, because the offsets are
 * filled during the copy.
 */
package com.zensario.font.subset;

import com.zensario.font.TrueTypeFont;
import com.zensario.font.table.TableRecord;
import com.zensario.font.table.TableTag;
import com.zensario.util.RandomAccessStream;

import java.io.IOException;
import java.util.List;

final class GlyfWriter {
	private final RandomAccessStream stream;
	private final int glyfOffset;
	private final int glyfLength;
	private final int[] originalLocaOffsets;
	private final int[] newLocaOffsets;

	GlyfWriter(TrueTypeFont font) {
		stream = font.getReader();
		originalLocaOffsets = font.getLocaOffsets();
		if (originalLocaOffsets == null) {
			newLocaOffsets = new int[0];
		}
		else {
			newLocaOffsets = new int[originalLocaOffsets.length];
		}
		glyfOffset = font.getGlyfOffset();
		TableRecord glyfRecord = font.getTableRecord(TableTag.GLYF);
		// Without a glyf table the length is 0, so glyphLength treats every glyph as empty.
		glyfLength = glyfRecord == null ? 0 : glyfRecord.getLength();
	}

	final SizedBytes buildGlyf(List<Integer> list) throws IOException {
		int size = 0;
		// The list must contain only ids below the loca length minus one, which
		// CompositeGlyphCollector guarantees. It also returns an empty list when loca is missing,
		// which keeps this loop from indexing a null array.
		for (int glyphId : list) {
			size += glyphLength(glyphId);
		}
		return new SizedBytes(copyGlyphs(list, size), size);
	}

	final int[] getNewLocaOffsets() {
		return newLocaOffsets;
	}

	// glyphs not in the list keep an entry with zero length
	private byte[] copyGlyphs(List<Integer> list, int size) throws IOException {
		// Rounds the buffer up to a multiple of 4, so its trailing zero bytes become the table
		// padding while size keeps the true length.
		ByteWriter bytes = new ByteWriter(size + 3 & ~3);
		int n = 0;
		int i = 0;
		// Runs over every original loca slot, including the final one, which therefore ends up
		// holding the total glyf length.
		for (int j = 0; j < newLocaOffsets.length; ++j) {
			newLocaOffsets[j] = n;
			// Matching the next list entry only works because the list is sorted ascending and has
			// no duplicates. For example, list [0, 3] with lengths 20 and 12 gives offsets 0, 20,
			// 20, 20, 32, and 32 for every later slot.
			if (i >= list.size() || (int) list.get(i) != j) continue;
			++i;
			int start = originalLocaOffsets[j];
			int length = glyphLength(j);
			if (length > 0) {
				stream.seek(glyfOffset + start);
				byte[] data = new byte[length];
				stream.readFully(data);
				bytes.writeBytes(data);
				n += length;
			}
		}
		return bytes.getBuffer();
	}

	// a glyph whose range does not lie within the glyf table is treated as empty
	private int glyphLength(int glyphId) {
		int start = originalLocaOffsets[glyphId];
		int length = originalLocaOffsets[glyphId + 1] - start;
		// Comparing length against glyfLength - start avoids overflowing start + length. For
		// example, with glyfLength 100, start 90 and length 20, the glyph counts as empty.
		if (start < 0 || length < 0 || start > glyfLength || length > glyfLength - start) {
			return 0;
		}
		return length;
	}
}
