/*
 * Gathers FootnoteText entries, creating the list on first add, and turns each into a
 * FootnoteItemElement for rendering. clear empties the list and resets the table footnote
 * numbering counter to 0.
 */
package com.zensario.pdf.component.footnote;

import com.zensario.pdf.component.ContentComponent;
import com.zensario.theme.StyleType;
import com.zensario.theme.numbering.NumberingContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects table footnotes to be rendered as footnote item elements.
 */
public final class FootnoteCollection {
	private List<FootnoteText> items;

	public final void addItem(FootnoteText item) {
		if (this.items == null) {
			this.items = new ArrayList<>();
		}

		this.items.add(item);
	}

	public final boolean hasItems() {
		return this.items != null && !this.items.isEmpty();
	}

	/**
	 * Converts collected entries into footnote item elements.
	 */
	public final List<ContentComponent> toElements() {
		List<ContentComponent> res = new ArrayList<>();

		// Call only when hasItems is true: items stays null until the first addItem.
		for (var fn : this.items) {
			res.add(new FootnoteItemElement(fn));
		}

		return res;
	}

	public final void clear() {
		// The counter reset happens only once an item has ever been added.
		if (this.items != null) {
			this.items.clear();
			NumberingContext.currentContext()
				.setCounter(StyleType.TABLE_FOOTNOTE_ITEM, 0);
		}
	}
}
