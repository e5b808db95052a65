package com.zensario.pdf.syntax.objects;

import com.zensario.AppVersion;
import com.zensario.base.tool.text.TextMode;
import com.zensario.pdf.syntax.structure.DocumentWriter;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A PDF Info object.
 */
public final class PdfInfo extends PdfIndirectObject {

	/**
	 * The creation date in PDF date format, also used as the modification date.
	 */
	private String creationDate;

	public PdfInfo(DocumentWriter writer, String title, String author, String subject, String keywords) {
		// Register this info object with the writer
		super(writer);

		// Check that the optional title value is set
		if (title != null) {
			put("/Title", new PdfString(toHtmlText(title)));
		}
		// Check that the optional author value is set
		if (author != null) {
			put("/Author", new PdfString(toHtmlText(author)));
		}
		// Check that the optional subject value is set
		if (subject != null) {
			put("/Subject", new PdfString(subject));
		}
		// Check that the optional keywords value is set
		if (keywords != null) {
			put("/Keywords", new PdfString(keywords));
		}

		// Set creator and producer
		PdfString value = new PdfString(AppVersion.getFullVersion());
		put("/Creator", value);
		put("/Producer", value);

		// The date is a PDF literal such as (20240131235959) built from the writer's calendar;
		// there is no time zone part.
		creationDate = String.format(Locale.ENGLISH, "(%1$tY%1$tm%1$td%1$tH%1$tM%1$tS)", writer.getCalendar());
		// Passed as a plain string, so it is written exactly as formatted, parentheses included.
		put("/CreationDate", creationDate);
		put("/ModDate", creationDate);
	}

	private static String toHtmlText(String retval) {
		// Caret characters are removed before the HTML conversion, but only for the title and
		// author.
		retval = retval.replaceAll(Pattern.quote("^"), "");
		retval = TextMode.TO_HTML.get(retval);
		return retval;
	}
}
