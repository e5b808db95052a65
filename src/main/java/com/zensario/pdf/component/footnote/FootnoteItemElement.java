/*
 * Renders a table footnote as a styled paragraph. Before drawing its text, it registers a named
 * destination under the footnote key at the cursor position and adds a link annotation to the
 * current page.
 */
package com.zensario.pdf.component.footnote;

import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.syntax.interactive.Destination;
import com.zensario.pdf.syntax.interactive.LinkAnnotation;
import com.zensario.pdf.syntax.objects.PdfRectangle;

/**
 * A footnote entry drawn as a paragraph; registers its link destination and annotation before drawing.
 */
public final class FootnoteItemElement extends Paragraph {
	private final FootnoteText footnote;

	public FootnoteItemElement(FootnoteText footnote) {
		super(footnote.getText());
		this.footnote = footnote;
	}

	@Override
	protected final void init() {
		this.setStyle(this.lookupStyle("table_footnote_item"));
	}

	@Override
	public final void draw(DocumentFlow page, float offset) {
		var mark = this.getLayout();

		// The destination is the current Y on the current page, so references using the same key
		// land on this entry.
		var dest = new Destination(this.footnote.getKey(), mark.getPage(), mark.getCurrentY() + 0);
		var writer = mark.getDocument()
			.getContentStream();
		writer.registerDestination(this.footnote.getKey(), dest);

		float x = mark.getCurrentX();

		// Link box is 10 units wide and one font size tall, starting 10 below the cursor, over the
		// label.
		float y = mark.getCurrentY() - 10;
		var link = new LinkAnnotation(writer, new PdfRectangle(x, y, x + 10, y + this.getStyle()
			.getFontSize()));
		link.setDestinationName("footnote_" + this.footnote.getKey());
		mark.getPage()
			.addAnnotation(link);

		super.draw(page, offset);
	}
}
