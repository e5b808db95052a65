/*
 * Draws a sample index made of three letter groups (A, B, C), each with entries and indented
 * subentries. The layout uses the "index" style's column count. The width given to each column is
 * 500 points divided by that count. The y position at the start of group A is saved so later
 * groups can restart at that height in the next column. renderEntries draws each list, swapping ";
 * " for the theme separator and indenting subentries by the "index_entry" left margin. Because
 * columnWidth and indentOffset are fields, they must be set here before renderEntries reads them.
 */
package com.zensario.pdf.preview;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

public final class IndexBlock extends ThemePreviewPanel {

	private static final long serialVersionUID = -1558263306896860147L;

	@Override
	protected final void drawSamples(final Graphics2D canvas) {
		applyNegativeMargin("index_group");

		final int columns = getStyle("index").getColumnCount();
		// Stays in points because it is passed as the label width. Example: 2 columns give 250
		// points, and moving to the next column adds 333.33 px.
		columnWidth = 500.0F / columns;
		final float indent = getStyle("index_entry").getMarginLeft();
		// Already converted to pixels, so renderEntries can add it straight to the cursor x.
		indentOffset = indent * 96.0F / 72.0F;

		final List<IndexEntry> entries = new ArrayList<IndexEntry>();

		entries.add(new IndexEntry("A", "index_group"));
		entries.add(new IndexEntry("absolute placement; 529", "index_entry"));
		entries.add(new IndexEntry("abstract classes; 37, 87", "index_entry"));
		entries.add(new IndexEntry("Dictionary; 459", "index_subentry"));
		entries.add(new IndexEntry("Format; 522", "index_subentry"));
		entries.add(new IndexEntry("and methods; 85-87", "index_subentry"));
		entries.add(new IndexEntry("reader; 363", "index_subentry"));
		entries.add(new IndexEntry("Writer; 366", "index_subentry"));
		entries.add(new IndexEntry("abstract collection", "index_entry"));
		entries.add(new IndexEntry("classes; 451-52", "index_subentry"));
		entries.add(new IndexEntry("types; 452", "index_subentry"));

		// Top of group A, reused as the starting height of any group moved into a new column.
		final float cursorY = super.cursorY;
		renderEntries(canvas, entries);
		// Clearing lets the same list be reused for the next group.
		entries.clear();

		entries.add(new IndexEntry("B", "index_group"));
		entries.add(new IndexEntry("binarySearch", "index_entry"));
		entries.add(new IndexEntry("Arrays class; 448", "index_subentry"));
		entries.add(new IndexEntry("Collections class; 446", "index_subentry"));
		entries.add(new IndexEntry("bit manipulation operators; 163-64",
				"index_entry"));
		entries.add(new IndexEntry(
				"bit vector, BitSet class provides way to create bit vector; 464",
				"index_entry"));
		entries.add(new IndexEntry("BitSet; 464-66", "index_entry"));
		entries.add(new IndexEntry(
				"class provides way to create bit vector; 464",
				"index_subentry"));
		entries
				.add(new IndexEntry("two constructors for; 464",
						"index_subentry"));
		entries.add(new IndexEntry("way it conserves storage; 465",
				"index_subentry"));

		// next column starts at the same height
		if (columns == 3) {
			// Only with exactly 3 columns does group B get its own column. With 1 or 2 columns it
			// continues below group A.
			super.cursorY = cursorY;
			setCursorX(getCursorX() + columnWidth * 96.0F / 72.0F);
		}

		renderEntries(canvas, entries);
		entries.clear();

		entries.add(new IndexEntry("C", "index_group"));
		entries.add(new IndexEntry("CakeRef; 175", "index_entry"));
		entries.add(new IndexEntry("CalcThread; 258", "index_entry"));
		entries.add(new IndexEntry("Calendar class; 511", "index_entry"));
		entries.add(new IndexEntry("Calendar fields; 513", "index_entry"));
		entries.add(new IndexEntry("Calendar object, obtain for locale; 512",
				"index_entry"));
		entries.add(new IndexEntry("Calendar object represents moment in time; 512",
				"index_entry"));
		entries.add(new IndexEntry("calendars; 510-11", "index_entry"));
		entries.add(new IndexEntry("Gregorian; 511, 513-14",
				"index_subentry"));
		entries.add(new IndexEntry("GregorianCalendar; 516-17",
				"index_subentry"));
		entries.add(new IndexEntry("Ienient; 514", "index_subentry"));

		// With 2 or 3 columns, group C starts at the saved height in the next column. With 2
		// columns, A and B share the first column and C fills the second; with 1 column, all three
		// groups stack.
		if (columns > 1) {
			super.cursorY = cursorY;
			setCursorX(getCursorX() + columnWidth * 96.0F / 72.0F);
		}

		renderEntries(canvas, entries);
	}

	private float columnWidth;
	private float indentOffset;

	/**
	 * The spacing call for each entry goes from the previous entry's style to its own. It starts
	 * from "index_group" because every list passed here begins with a group heading.
	 */
	private void renderEntries(final Graphics2D canvas,
			final List<IndexEntry> entries) {
		String overrideStyle = "index_group";
		for (final IndexEntry entry : entries) {
			advanceByMax(overrideStyle, entry.style);
			// replaceAll treats backslash and dollar signs in the separator as replacement syntax.
			// With a separator of ", ", "abstract classes; 37, 87" becomes "abstract classes, 37,
			// 87".
			final String substitutedText = entry.text.replaceAll("; ", getStyle(
					"index").getSeparator());
			// The indent is added only around the draw and removed straight after, so the cursor
			// returns to the column's left edge for the next entry.
			if (entry.isSubentry())
				setCursorX(getCursorX() + indentOffset);
			drawLabel(canvas, substitutedText, entry.style, columnWidth);
			if (entry.isSubentry())
				setCursorX(getCursorX() - indentOffset);

			overrideStyle = entry.style;
		}
	}
}
