/*
 * Holds the four values of one format 2 cmap subHeader, fixed once by the constructor and read
 * directly by package code.
 */
package com.zensario.font.cmap;

/** One subHeader of a format 2 cmap subtable. */
final class SegmentHeader
{
	final int firstCode;
	final int entryCount;
	final short idDelta;
	final int idRangeOffset;

	SegmentHeader(int firstCode, int entryCount, short idDelta, int idRangeOffset)
	{
		this.firstCode = firstCode;
		this.entryCount = entryCount;
		this.idDelta = idDelta;
		this.idRangeOffset = idRangeOffset;
	}
}
