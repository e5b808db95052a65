/*
 * Previews a boxed block style between two normal paragraphs, with an optional label taken from
 * the r_<name>_label style. The box style first falls back to a translated default label, and it
 * is drawn through drawBox when that label is not blank. Other styles get the label, if any, as a
 * span line above the content, drawn through drawBoxed.
 */
package com.zensario.pdf.preview;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.theme.html.LocalizedPoemText;

import java.awt.Graphics2D;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * LabelBlock draw label box.
 */
public final class LabelBlock extends ThemePreviewPanel {
	private static final long serialVersionUID = 8692044779382654559L;
	private String name;
	private final String content;

	public LabelBlock(final String name, final Locale locale) {
		this(name, LocalizedPoemText.getVerseTwo(locale));
	}

	public LabelBlock(final String name, final String content) {
		this.name = name.toLowerCase();
		// The code style is previewed under the code_block name.
		if (this.name.equals("code")) {
			this.name = "code_block";
		}
		this.content = content;
	}

	@Override
	protected final void drawSamples(final Graphics2D graphics) {
		String label;
		final String labelStyle;

		labelStyle = "r_" + name + "_label";

		applyNegativeMargin("normal", name, labelStyle);

		drawLabel(graphics, LocalizedPoemText.getVerseOne(getTextLocale()), "normal");

		advanceByMax("normal", name);

		label = getStyle(labelStyle).getLabel();
		if (StringUtils.isBlank(label) && "box".equals(name)) {
			label = I18n.translate("label.box");
		}

		if (StringUtils.isNotBlank(label) && "box".equals(name)) {
			drawBox(graphics, label, labelStyle, content, name);
		} else {
			String text;
			text = content;
			if (StringUtils.isNotBlank(label)) {
				// For a name of note and a label of Note, this prepends <span
				// class="r_note_label">Note</span> and a line break to the content.
				text = String.format("<span class=\"%s\">%s</span>\n", labelStyle, label) + content;
			}
			drawBoxed(graphics, text, name);
		}

		advanceByMax(name, "normal");

		drawLabel(graphics, LocalizedPoemText.getYearningVerse(getTextLocale()), "normal");
	}
}
