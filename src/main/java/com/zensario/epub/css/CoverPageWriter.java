package com.zensario.epub.css;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.epub.content.ChapterFileNamer;
import com.zensario.epub.content.ImageExporter;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the cover page: the cover image when the book has one, else a title page with the title,
 * subtitle and author.
 */
public final class CoverPageWriter {

	private final Book book;
	private final CoverImage coverImage;

	public CoverPageWriter(Book book, ChapterFileNamer chapterFiles, ImageExporter imageExporter, CoverImage coverImage) {
		this.book = book;
		this.coverImage = coverImage;
	}

	/** Writes OPS/&lt;fileName&gt;.xhtml. */
	public void write(File rootDir, String fileName) throws IOException {
		// This one title is used as the alt text, as the heading and as the page title.
		String title = book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD);
		StringBuilder body = new StringBuilder();
		body.append("<section epub:type=\"cover\" class=\"cover\">\n");
		// With a cover image only the image is shown. The title, subtitle and author appear only
		// on the text title page.
		if (coverImage != null) {
			body.append("<div style=\"text-align: center;\"><img src=\"").append(XhtmlPage.escape(coverImage.getLocation()))
				.append("\" alt=\"").append(XhtmlPage.escape(title)).append("\" style=\"max-width: 100%; max-height: 100%;\"/></div>\n");
		} else {
			body.append("<h1 class=\"cover_title\">").append(XhtmlPage.escape(title)).append("</h1>\n");
			String subtitle = book.formatSubtitle(TextMode.REMOVE_MD);
			// A blank subtitle leaves its paragraph out entirely. The same holds for a blank
			// author.
			if (StringUtils.isNotBlank(subtitle)) {
				body.append("<p class=\"cover_subtitle\">").append(XhtmlPage.escape(subtitle)).append("</p>\n");
			}
			String author = book.formatAuthor(TextMode.PLAIN);
			if (StringUtils.isNotBlank(author)) {
				body.append("<p class=\"cover_author\">").append(XhtmlPage.escape(author)).append("</p>\n");
			}
		}
		body.append("</section>");
		XhtmlPage.write(rootDir, fileName + ".xhtml", title, book.getLocale(), body.toString());
	}
}
