package com.zensario.word.writer;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.word.WordMaker;
import com.zensario.word.writer.body.BodyWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * The package properties (docProps/core.xml): title, subject, keywords, creator and the
 * creation time, taken from the book (or the exported chapter's title).
 */
public final class PackageWriter {

	private final WordMaker wordMaker;
	private BodyWriter bodyWriter;

	public PackageWriter(WordMaker wordMaker) {
		this.wordMaker = wordMaker;
	}

	public void setBodyWriter(BodyWriter bodyWriter) {
		this.bodyWriter = bodyWriter;
	}

	public void write(File target) throws IOException {
		// The body writer knows the book once it has written the body.
		Book book = bodyWriter == null ? null : bodyWriter.getBook();
		// A chapter export takes the chapter's title even when a book is known. With neither, the
		// title element is still written, but empty.
		String title = wordMaker.hasChapter()
				? wordMaker.getChapter().resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD)
				: book == null ? "" : book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD);
		String creator = book == null ? null : book.formatAuthor(TextMode.PLAIN);
		// Truncated to seconds, so the text is "yyyy-mm-ddThh:mm:ssZ" with no fraction. Created
		// and modified share this value.
		String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n")
			.append("<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\" ")
			.append("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dcterms=\"http://purl.org/dc/terms/\" ")
			.append("xmlns:dcmitype=\"http://purl.org/dc/dcmitype/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">")
			.append("<dc:title>").append(escape(title)).append("</dc:title>");
		// Both creator and lastModifiedBy are left out when the book has no author text.
		if (StringUtils.isNotBlank(creator)) {
			sb.append("<dc:creator>").append(escape(creator)).append("</dc:creator>")
				.append("<cp:lastModifiedBy>").append(escape(creator)).append("</cp:lastModifiedBy>");
		}
		sb.append("<cp:revision>1</cp:revision>")
			.append("<dcterms:created xsi:type=\"dcterms:W3CDTF\">").append(now).append("</dcterms:created>")
			.append("<dcterms:modified xsi:type=\"dcterms:W3CDTF\">").append(now).append("</dcterms:modified>")
			.append("</cp:coreProperties>");
		FileUtils.writeStringToFile(new File(target, "docProps/core.xml"), sb.toString(), StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		// escapeXml10 also drops characters that XML 1.0 does not allow; null gives an empty text.
		return text == null ? "" : StringEscapeUtils.escapeXml10(text);
	}
}
