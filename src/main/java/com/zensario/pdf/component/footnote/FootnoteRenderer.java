/*
 * Queues laid-out footnote lines while body content is drawn and draws them once per page below a
 * separator at the page foot. addItem lays each footnote out at content width and grows pageBox by
 * its height. layout moves the cursor down to the footnote block, records that top on the page,
 * draws the separator and flushes lines until the content bottom. Lines that don't fit stay queued
 * for the next page. initialize must be called first, because it loads the label style and
 * separator height that addItem and layout rely on.
 */
package com.zensario.pdf.component.footnote;

import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.component.LayoutCursor;
import com.zensario.pdf.element.Line;
import com.zensario.pdf.element.LineItem;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.element.TextLine;
import com.zensario.pdf.element.TextRun;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.pdf.syntax.content.GraphicsWriter;
import com.zensario.pdf.syntax.interactive.Destination;
import com.zensario.pdf.syntax.interactive.LinkAnnotation;
import com.zensario.pdf.syntax.objects.PdfRectangle;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.theme.numbering.WritingMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects footnote lines during body rendering and draws them at the bottom of the page.
 * <ul>
 *   <li>Accumulates the laid out lines of each footnote until there is room to draw them.</li>
 *   <li>Draws the separator rule above the footnotes.</li>
 *   <li>Registers footnote keys as link targets so in-text annotations can jump here.</li>
 * </ul>
 */
public final class FootnoteRenderer {
	private final DocumentFlow cursor;
	private ComputedStyle itemLabel;

	/**
	 * Layout cursor used to measure and track accumulated height.
	 */
	private final LayoutCursor pageBox;

	/**
	 * Last page the footnotes were laid out on; each page is handled once.
	 */
	private Page lastPage = null;

	private final FootnoteSeparator separator;

	/**
	 * Bottom of the content area; footnotes are drawn down to it.
	 */
	private final float footnoteSpacing;

	/**
	 * Pending lines in order; drawn lines are removed, so leftovers carry over to the next page.
	 */
	private final List<TextLine> items = new ArrayList<>();

	public FootnoteRenderer(DocumentFlow cursor, LayoutCursor pageBox) {
		this.cursor = cursor;
		this.pageBox = pageBox;
		this.separator = new FootnoteSeparator(cursor);
		this.footnoteSpacing = cursor.getPageContext().getContentBottom();
	}

	public final void initialize() {
		this.itemLabel = this.cursor.findFont("footnote_item");
		this.separator.loadStyle();
		// Starts pageBox at the separator height so that space counts toward the footnote block.
		this.pageBox.setPosition(this.separator.getTotalHeight());
	}

	public final void addItem(FootnoteText footnote) {
		/*
		 * [label] [footnote text]
		 */
		var para = new Paragraph(footnote.getText(), this.itemLabel);

		var lines = para.layoutLines(cursor.getPageContext().getContentWidth());
		if (!lines.isEmpty()) {
			// Only the first line carries the footnote, so its destination and link are created
			// once, at the label.
			var line = lines.get(0);
			line.setAnnotation(footnote);
		}

		this.items.addAll(lines);
		this.pageBox.shift(para.getHeight());
	}

	public final void layout() {
		if (this.items.isEmpty()) {
			return;
		}

		var currentPage = this.cursor.getPage();

		// Draws at most once per page; further calls on the same page return early.
		if (currentPage == this.lastPage) {
			return;
		}

		this.lastPage = currentPage;

		// move the cursor down to where the footnote area starts
		var shift = this.cursor.getCurrentY() - this.footnoteSpacing - this.pageBox.getBottom();
		if (shift > 0) {
			this.cursor.moveBy(0.0F, -shift);
		}

		this.cursor.getPage()
			.setFootnoteTop(this.cursor.getCurrentY());

		// Separator and lines are drawn only if the separator still leaves the cursor above the
		// content bottom.
		if (this.cursor.getCurrentY() - this.separator.getTotalHeight() > this.footnoteSpacing) {
			this.separator.drawSeparator();
			this.flushCurrentPageFootnotes();
		}
	}

	private void flushCurrentPageFootnotes() {
		// Writing mode is NOTE while drawing and is reset in finally even if drawing throws.
		var writingMode = NumberingContext.currentContext();

		try {
			writingMode.setWritingMode(WritingMode.NOTE);

			var originX = this.cursor.getCurrentX();
			// Lines start at the X that getTopPosition gives for the page; the original X is
			// restored afterwards.
			var adjustedX = this.cursor.getPageContext().getTopPosition(this.cursor.getPage());
			this.cursor.setCurrentX(adjustedX);

			for (Iterator<TextLine> iterator = this.items.iterator(); iterator.hasNext(); ) {
				var line = iterator.next();

				// Stops at the content bottom; unflushed lines wait for the next page's layout
				// call.
				if (!(this.cursor.getCurrentY() > this.footnoteSpacing)) {
					break;
				}

				this.cursor.moveBy(0, -line.ascentHeight());

				if (line.hasAnnotation()) {
					var page = this.cursor.getPage();

					var footnote = line.getAnnotation();

					// Destination Y adds the ascent back, pointing at the line top.
					Destination dest = new Destination(footnote.getKey(), this.cursor.getPage(),
						this.cursor.getCurrentY() + line.ascentHeight());
					var pdfWriter = this.cursor.getDocument()
						.getContentStream();
					pdfWriter.registerDestination(footnote.getKey(), dest);
					float x = this.cursor.getCurrentX();
					float y = this.cursor.getCurrentY();
					LinkAnnotation link = new LinkAnnotation(pdfWriter,
						new PdfRectangle(x, y, x + 10, y + this.itemLabel.getFontSize()));
					link.setDestinationName("footnote_" + footnote.getKey());
					page.addAnnotation(link);
				}

				float totalWidth = 0;
				// Each segment's runs use its own style; X advances by every item's width, text or
				// not.
				for (Line segment : line.getSegments()) {
					var style = segment.getContext();
					var startX = this.cursor.getCurrentX();
					var w = segment.getVisibleWidth();

					for (LineItem item : segment.getItems()) {
						if (item instanceof TextRun) {
							this.cursor.getCursorPosition()
								.showText(item.toString(), style);
						}

						this.cursor.moveBy(item.getWidth(), 0.0F);
					}

					totalWidth += segment.getWidth();

					// decoration
					if (style.hasTextDecoration()) {
						float ascent = style.getAscent();
						float descent = style.getDescent();
						float thickness = style.getLineGap();

						float endX = startX + w;

						GraphicsWriter gfx = this.cursor.getCursorMetrics();
						if (style.hasUnderline()) {
							float underlineY = this.cursor.getCurrentY() + thickness;
							gfx.drawLine(startX, underlineY, endX, underlineY);
						}

						if (style.hasOverline()) {
							float ly = this.cursor.getCurrentY() + ascent - thickness;
							gfx.drawLine(startX, ly, endX, ly);
						}

						if (style.hasLineThrough()) {
							float lineY = this.cursor.getCurrentY() + descent + (ascent - descent) / 2.0F;
							gfx.drawLine(startX, lineY, endX, lineY);
						}
					}

					this.cursor.addAnnotation(segment, startX);
				}

				// Returns to the line start so the next line begins at the same X.
				this.cursor.moveBy(-totalWidth, 0);

				// Shrinks the tracked footnote height by the height just drawn.
				this.pageBox.shift(-line.ascentHeight());

				iterator.remove();
			}

			this.cursor.setCurrentX(originX);
		} finally {
			writingMode.resetWritingMode();
		}
	}
}
