/*
 * Holds one cmap encoding record: platform id, encoding id and subtable offset. Records sort by
 * platform id, then by encoding id.
 */
package com.zensario.font.cmap;

public final class EncodingRecord implements Comparable
{
	private final int platformId;
	private final int encodingId;
	private final int subtableOffset;

	public EncodingRecord(int platformId, int encodingId, int subtableOffset)
	{
		this.platformId = platformId;
		this.encodingId = encodingId;
		this.subtableOffset = subtableOffset;
	}

	public final int getSubtableOffset()
	{
		return subtableOffset;
	}

	public final boolean isWindowsUnicode()
	{
		return (platformId == 3) && (encodingId == 0);
	}

	@Override
	public final String toString()
	{
		// Fixed-width columns, so platform 3, encoding 1, offset 28 prints as "  3   1     28".
		return String.format("%3d %3d %6d", platformId, encodingId, subtableOffset);
	}

	@Override
	public final int compareTo(Object obj)
	{
		// Comparable is used raw, so an argument that is not an EncodingRecord throws
		// ClassCastException here.
		EncodingRecord rec = (EncodingRecord)obj;
		// The offset takes no part in ordering, so two records with the same ids compare as 0.
		int result = platformId - rec.platformId;
		if (result == 0)
			result = encodingId - rec.encodingId;
		return result;
	}
}
