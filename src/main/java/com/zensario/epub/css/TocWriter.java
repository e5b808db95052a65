package com.zensario.epub.css;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.epub.content.ChapterFileNamer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;

/** Writes OPS/toc.ncx, the EPUB 2 navigation map that older readers use. */
public final class TocWriter {

	private final Book book;
	private final ChapterFileNamer chapterFiles;
	private int playOrder;
	private int maxDepth;

	public TocWriter(Book book, ChapterFileNamer chapterFiles) {
		this.book = book;
		this.chapterFiles = chapterFiles;
	}

	public void write(File rootDir) throws IOException {
		List<NavigationEntries> entries = NavigationEntries.build(chapterFiles);
		StringBuilder points = new StringBuilder();
		// Both counters are reset on each write, so the same writer can write again and numbering
		// starts from 1.
		playOrder = 0;
		maxDepth = 1;
		appendPoints(points, entries, 1);

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
			.append("<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n<head>\n")
			.append("<meta name=\"dtb:uid\" content=\"").append(XhtmlPage.escape(PackageOpfWriter.identifierOf(book))).append("\"/>\n")
			.append("<meta name=\"dtb:depth\" content=\"").append(maxDepth).append("\"/>\n")
			.append("<meta name=\"dtb:totalPageCount\" content=\"0\"/>\n")
			.append("<meta name=\"dtb:maxPageNumber\" content=\"0\"/>\n</head>\n")
			.append("<docTitle><text>").append(XhtmlPage.escape(book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD))).append("</text></docTitle>\n")
			.append("<navMap>\n").append(points).append("</navMap>\n</ncx>\n");
		FileUtils.writeStringToFile(new File(rootDir, "OPS/toc.ncx"), sb.toString(), StandardCharsets.UTF_8);
	}

	private void appendPoints(StringBuilder sb, List<NavigationEntries> entries, int depth) {
		maxDepth = Math.max(maxDepth, depth);
		for (NavigationEntries entry : entries) {
			// playOrder counts in document order across all levels: a part, its two chapters and
			// the next chapter get 1, 2, 3 and 4. The same number also makes each navPoint id
			// unique.
			playOrder++;
			sb.append("<navPoint id=\"nav_").append(playOrder).append("\" playOrder=\"").append(playOrder).append("\">")
				.append("<navLabel><text>").append(XhtmlPage.escape(entry.title)).append("</text></navLabel>")
				.append("<content src=\"").append(XhtmlPage.escape(entry.href)).append("\"/>\n");
			// Children go inside the parent's navPoint, after its content element, one level
			// deeper. The call also runs for an empty child list.
			appendPoints(sb, entry.children, depth + 1);
			sb.append("</navPoint>\n");
		}
	}
}
