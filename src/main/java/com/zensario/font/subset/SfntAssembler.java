/*
 * Writes a complete sfnt font. It writes the offset table first, then one directory entry per
 * required table the font has, then the table data in the same order. glyf and loca come from the
 * rebuilt buffers, and every other table is copied from the font's stream. computeSize both sizes
 * the output buffer and sets tableCount, so it must run before anything is written.
 */
package com.zensario.font.subset;

import com.zensario.font.TrueTypeFont;
import com.zensario.font.table.TableRecord;
import com.zensario.font.table.TableTag;
import com.zensario.util.RandomAccessStream;

import java.io.IOException;

final class SfntAssembler {
	private final TrueTypeFont font;
	private final RandomAccessStream stream;
	private int tableCount;
	private SizedBytes glyfTable;
	private SizedBytes locaTable;
	private ByteWriter writer;

	SfntAssembler(TrueTypeFont metaTable) {
		font = metaTable;
		stream = metaTable.getReader();
	}

	final byte[] assemble(SizedBytes glyfTable, SizedBytes locaTable) throws IOException {
		this.glyfTable = glyfTable;
		this.locaTable = locaTable;
		// computeSize sets tableCount as a side effect, and the header below depends on it.
		writer = new ByteWriter(computeSize());
		// sfnt version 1.0
		writer.writeUInt32(65536);
		writer.writeUInt16(tableCount);
		int n;
		int entrySelector;
		if (tableCount < 2) {
			entrySelector = 0;
		}
		else {
			n = 0;
			// Finds the largest power of two not above tableCount. For 9 tables n ends at 4,
			// giving entrySelector 3.
			while (Math.pow(2.0, n) <= (double) tableCount) {
				++n;
			}
			entrySelector = n - 1;
		}
		// searchRange, entrySelector and rangeShift
		n = 1 << entrySelector;
		// searchRange is that power times 16, so 128 for 9 tables, and rangeShift is 9 * 16 - 128
		// = 16.
		n = n << 4;
		writer.writeUInt16(n);
		writer.writeUInt16(entrySelector);
		writer.writeUInt16((tableCount << 4) - n);
		// Table data starts after the 12-byte header and the 16-byte directory entries.
		n = 12 + 16 * tableCount;
		for (TableTag tableTag : TableTag.getRequired()) {
			TableRecord tableRecord = font.getTableRecord(tableTag);
			if (tableRecord == null) continue;
			int checksum;
			int length;
			if (tableTag == TableTag.GLYF) {
				checksum = glyfTable.checksum();
				length = glyfTable.getSize();
			}
			else if (tableTag == TableTag.LOCA) {
				checksum = locaTable.checksum();
				length = locaTable.getSize();
			}
			else {
				checksum = tableRecord.getChecksum();
				length = tableRecord.getLength();
			}
			// Assumes the tag name encodes to exactly 4 bytes, since a directory entry has room
			// for no more.
			writer.writeString(tableTag.getName());
			writer.writeUInt32(checksum);
			writer.writeUInt32(n);
			writer.writeUInt32(length);
			// Each offset advances by the length rounded up to 4. This matches the padded glyf and
			// loca buffers and writePaddedBytes below.
			n += length + 3 & ~3;
		}
		// This loop must visit tables in the same order, and skip the same ones, as the directory
		// loop, or the recorded offsets will not match the data.
		for (TableTag tableTag : TableTag.getRequired()) {
			TableRecord tableRecord = font.getTableRecord(tableTag);
			if (tableRecord == null) continue;
			if (tableTag == TableTag.GLYF) {
				writer.writeBytes(glyfTable.data);
				continue;
			}
			if (tableTag == TableTag.LOCA) {
				writer.writeBytes(locaTable.data);
				continue;
			}
			stream.seek(tableRecord.getOffset());
			byte[] data = new byte[tableRecord.getLength()];
			stream.readFully(data);
			// Copied tables are padded to 4 bytes here, while glyf and loca are already padded in
			// their buffers.
			writer.writePaddedBytes(data);
		}
		return writer.getBuffer();
	}

	// also counts the tables and adds two for glyf and loca
	private int computeSize() {
		TableRecord tableRecord;
		int length = glyfTable.data.length + locaTable.data.length;
		for (TableTag entry : TableTag.getRequired()) {
			// glyf and loca are left out of the count here because their buffer lengths are
			// already in the total.
			if (entry == TableTag.GLYF || entry == TableTag.LOCA || (tableRecord = font.getTableRecord(entry)) == null) continue;
			++tableCount;
			length += tableRecord.getLength() + 3 & ~3;
		}
		// Adds 2 to the count for glyf and loca, then adds the header and directory size. For
		// example, 7 other tables give 12 + 16 * 9 = 156 bytes.
		length += 12 + 16 * (tableCount += 2);
		return length;
	}
}
