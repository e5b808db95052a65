/*
 * Renders a style as an HTML sample using the block writer the factory picks for it, returning an
 * empty string when there is none, and wraps the result in a div carrying the theme's general
 * style CSS when available.
 */
package com.zensario.theme;

import com.zensario.theme.html.BlockWriter;
import com.zensario.theme.html.BlockWriterFactory;

public final class StyledTextRenderer
{
	private final Style style;
	private final Theme theme;

	public StyledTextRenderer(Style style, Theme theme)
	{
		this.style = style;
		this.theme = theme;
	}

	public String render()
	{
		BlockWriterFactory factory = new BlockWriterFactory();
		BlockWriter writer = factory.create(style);
		if (writer == null)
		{
			return "";
		}
		writer.setTheme(theme);
		String html = writer.renderToString(style);
		if (theme != null)
		{
			Style general = theme.getStyleByType(StyleType.GENERAL);
			if (general != null)
			{
				html = String.format("<div style=\"%s\">%s</div>", general.toCss(), html);
			}
		}
		return html;
	}
}
