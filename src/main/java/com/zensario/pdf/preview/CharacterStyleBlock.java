/*
 * Shows a character style inside a sample sentence whose markup uses the word tag as a
 * placeholder. User styles become a span with their name as the class, while built-in styles use
 * their type's HTML tag.
 */
package com.zensario.pdf.preview;

import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.html.LocalizedPoemText;

import java.awt.Graphics2D;

/**
 * CharacterStyleBlock draw character style.
 */
public final class CharacterStyleBlock extends ThemePreviewPanel {
	private static final long serialVersionUID = 8932159887454759691L;
	private final StyleType styleType;
	private final String openTag;
	private final String tagName;

	public CharacterStyleBlock(final Style style) {
		styleType = style.getType();
		if (style instanceof com.zensario.theme.UserStyle) {
			tagName = "span";
			openTag = "span class=\"" + style.getName() + "\"";
		} else {
			tagName = style.getType().getHtmlTag();
			openTag = tagName;
		}
	}

	@Override
	protected final void drawSamples(final Graphics2D graphics) {
		String line;

		line = LocalizedPoemText.getStyledText(getTextLocale(), styleType);
		// The first tag becomes the opening markup and the second becomes the tag name. For a user
		// style named note, <tag>x</tag> turns into <span class="note">x</span>.
		line = line.replaceFirst("tag", openTag);
		line = line.replaceFirst("tag", tagName);

		drawLabel(graphics, line, "normal");
	}
}
