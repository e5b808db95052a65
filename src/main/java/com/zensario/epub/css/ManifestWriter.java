package com.zensario.epub.css;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.epub.content.ChapterFileNamer;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Writes OPS/nav.xhtml, the EPUB 3 navigation document listing the chapters. */
public final class ManifestWriter {

	private final Book book;
	private final ChapterFileNamer chapterFiles;

	public ManifestWriter(Book book, ChapterFileNamer chapterFiles) {
		this.book = book;
		this.chapterFiles = chapterFiles;
	}

	public void write(File rootDir) throws IOException {
		String title = book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD);
		StringBuilder body = new StringBuilder();
		body.append("<nav epub:type=\"toc\" id=\"toc\">\n<h1>").append(XhtmlPage.escape(title)).append("</h1>\n");
		appendList(body, NavigationEntries.build(chapterFiles));
		body.append("</nav>");
		XhtmlPage.write(rootDir, "nav.xhtml", title, book.getLocale(), body.toString());
	}

	/**
	 * Each nested list goes inside its parent's li, before the closing tag, as the navigation
	 * document's list structure requires.
	 */
	private static void appendList(StringBuilder sb, List<NavigationEntries> entries) {
		sb.append("<ol>\n");
		for (NavigationEntries entry : entries) {
			sb.append("<li><a href=\"").append(XhtmlPage.escape(entry.href)).append("\">")
				.append(XhtmlPage.escape(entry.title)).append("</a>");
			// Entries without children get no ol, so no list is written without items.
			if (!entry.children.isEmpty()) {
				appendList(sb, entry.children);
			}
			sb.append("</li>\n");
		}
		sb.append("</ol>\n");
	}
}
