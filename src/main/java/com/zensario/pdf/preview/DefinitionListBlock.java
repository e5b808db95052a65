/*
 * Previews a definition list between two normal paragraphs, drawing two term and description pairs
 * taken from the author bios. Sub-style names come from the list style's name, so a list named dl
 * uses dl_term and dl_description. Spacing is advanced between each pair of neighbouring styles.
 */
package com.zensario.pdf.preview;

import com.zensario.theme.html.LocalizedPoemText;

import java.awt.Graphics2D;

/**
 * DefinitionListBlock draw definition list element.
 */
public final class DefinitionListBlock extends ThemePreviewPanel {
	private static final long serialVersionUID = -2063283561670820253L;
	private final String name;

	public DefinitionListBlock(final String name) {
		this.name = name;
	}

	@Override
	protected final void drawSamples(final Graphics2D graphics) {
		final String[] quotes;
		final String term;
		final String description;

		term = name + "_term";
		description = name + "_description";

		applyNegativeMargin("normal", name, term, description);

		drawLabel(graphics, LocalizedPoemText.getVerseOne(getTextLocale()), "normal");
		advanceByMax("normal", name);

		quotes = LocalizedPoemText.getAuthorBios(getTextLocale());
		// Reads bios 0 to 3, so at least four entries are needed.
		drawLabel(graphics, quotes[0], term);
		advanceByMax(term, description);
		drawLabel(graphics, quotes[1], description);
		advanceByMax(description, term);
		drawLabel(graphics, quotes[2], term);
		advanceByMax(term, description);
		drawLabel(graphics, quotes[3], description);

		advanceByMax(name, "normal");

		drawLabel(graphics, LocalizedPoemText.getYearningVerse(getTextLocale()), "normal");
	}
}
