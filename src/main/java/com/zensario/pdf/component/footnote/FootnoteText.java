/*
 * Holds a footnote's text with <br/> turned into newlines, plus its label and a random hex key
 * used to name its link destination.
 */
package com.zensario.pdf.component.footnote;

import com.zensario.pdf.element.token.Marker;
import com.zensario.util.AppUtils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Footnote text prefixed with its label; the generated key names its link destination.
 */
public final class FootnoteText extends Marker {
	private final String key = AppUtils.generateRandomHex();
	private String label;

	public FootnoteText(String content, String label) {
		super(content == null ? null : content.replace("<br/>", "\n"));
		this.label = label;
	}

	public final String getKey() {
		return this.key;
	}

	@Override
	public final String getText() {
		// A numeric label gains a dot once: "3" becomes "3.", which is no longer numeric, so later
		// calls keep "3. text".
		if (StringUtils.isNumeric(this.label)) {
			this.label += ".";
		}
		return String.format(Locale.ENGLISH, "%s %s", this.label, super.getText());
	}
}
