package com.zensario.epub.css;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.text.StringEscapeUtils;

/** Shared helpers of the EPUB writers: XHTML page frame, escaping and void-tag closing. */
final class XhtmlPage {

	/**
	 * Only names made of letters and digits match. Numeric references such as &#160; are left
	 * alone.
	 */
	private static final Pattern NAMED_ENTITY = Pattern.compile("&([a-zA-Z][a-zA-Z0-9]*);");

	/**
	 * The optional spaces and "/" before ">" are dropped and "/>" is written instead, so "<br>",
	 * "<br/>" and "<br />" all become "<br/>". The \b keeps longer names such as colgroup from
	 * matching.
	 */
	private static final Pattern VOID_TAG = Pattern.compile("<(br|hr|img|col|input|meta|link|wbr|source|area)(\\b[^>]*?)\\s*/?>", Pattern.CASE_INSENSITIVE);

	private XhtmlPage() {
	}

	/**
	 * Null gives "", so an absent value writes empty text rather than "null".
	 */
	static String escape(String text) {
		return text == null ? "" : StringEscapeUtils.escapeXml10(text);
	}

	/** Rewrites HTML void elements (br, img, ...) in their XML form, which XHTML requires. */
	static String closeVoidTags(String html) {
		if (html == null) {
			return "";
		}
		Matcher m = VOID_TAG.matcher(html);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement("<" + m.group(1) + m.group(2) + "/>"));
		}
		m.appendTail(sb);
		// Named entities other than the five XML ones are unknown to an XML parser, so they are
		// written as character references.
		Matcher e = NAMED_ENTITY.matcher(sb.toString());
		StringBuilder out = new StringBuilder();
		while (e.find()) {
			String name = e.group(1);
			String replacement = e.group();
			if (!name.equals("amp") && !name.equals("lt") && !name.equals("gt") && !name.equals("quot") && !name.equals("apos")) {
				// For example "&nbsp;" becomes "&#160;". A name that does not decode, such as
				// "&foo;", is kept as written.
				String decoded = StringEscapeUtils.unescapeHtml4(e.group());
				if (!decoded.equals(e.group())) {
					StringBuilder refs = new StringBuilder();
					// Code points, not chars, are written, so a character outside the BMP gives
					// one reference instead of two surrogate halves.
					decoded.codePoints().forEach(cp -> refs.append("&#").append(cp).append(';'));
					replacement = refs.toString();
				}
			}
			e.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		e.appendTail(out);
		return out.toString();
	}

	static void write(File rootDir, String opsPath, String title, Locale locale, String body) throws IOException {
		// A missing locale falls back to "en", the same default the package document uses.
		String lang = locale == null ? "en" : locale.toLanguageTag();
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
			.append("<!DOCTYPE html>\n")
			.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\"")
			.append(lang).append("\" lang=\"").append(lang).append("\">\n")
			.append("<head>\n<meta charset=\"UTF-8\"/>\n<title>").append(escape(title)).append("</title>\n");
		// book.css is written after the pages, so the link is always present.
		sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/book.css\"/>\n");
		sb.append("</head>\n<body>\n").append(body).append("\n</body>\n</html>\n");
		// opsPath may contain folders. FileUtils creates any missing parent directories.
		FileUtils.writeStringToFile(new File(rootDir, "OPS/" + opsPath), sb.toString(), StandardCharsets.UTF_8);
	}
}
