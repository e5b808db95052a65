package com.zensario.epub.css;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.book.html.FootnotePanel;
import com.zensario.epub.content.ChapterFileNamer;
import com.zensario.epub.content.ImageExporter;
import com.zensario.render.ChapterTitle;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes one chapter as an XHTML content document under OPS: the numbered chapter title, each
 * element rendered for the export type in an "r_" anchor, then the chapter's footnotes. Images
 * are copied through the image exporter and their src points at the copy.
 */
public final class ChapterWriter {

	/**
	 * Group 2 is the src value between the quotes. Groups 1 and 3 keep the rest of the tag
	 * unchanged. Matching is case-insensitive and stops at the first src=" in a tag.
	 */
	private static final Pattern IMG_SRC = Pattern.compile("(<img\\b[^>]*?\\bsrc=\")([^\"]*)(\")", Pattern.CASE_INSENSITIVE);

	private final Chapter chapter;
	private final ChapterFileNamer chapterFiles;
	private final ImageExporter imageExporter;
	private final ExportType exportType;

	public ChapterWriter(Chapter chapter, ChapterFileNamer chapterFiles, ImageExporter imageExporter, ExportType exportType) {
		this.chapter = chapter;
		this.chapterFiles = chapterFiles;
		this.imageExporter = imageExporter;
		this.exportType = exportType;
	}

	/** Writes OPS/&lt;fileName&gt;.xhtml. */
	public void write(File rootDir, String fileName) throws IOException {
		BookHolder holder = chapterFiles.getHolder();
		Theme theme = holder == null ? null : holder.getTheme();
		// The chapter is set before the title and the elements render. Entries are cleared only
		// after the footnote panel is read, so keep this order when moving steps.
		NumberingContext context = NumberingContext.currentContext();
		context.setChapter(chapter);

		StringBuilder body = new StringBuilder();
		// Without a theme the plain title is used and every element renders empty, which leaves
		// only the anchors.
		String title = theme == null ? chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD) : new ChapterTitle(chapter, theme, false).buildNumberedTitle().trim();
		body.append("<section id=\"r_").append(XhtmlPage.escape(chapter.getContextId())).append("\" epub:type=\"chapter\">\n");
		body.append("<h1 class=\"chapter_title\">").append(XhtmlPage.closeVoidTags(title)).append("</h1>\n");

		List<ChapterElement> elements = chapterFiles.getChapterElements(chapter);
		for (ChapterElement element : elements) {
			// Box markers only frame the elements between them.
			if (element.getStyleType() == StyleType.BOX_START || element.getStyleType() == StyleType.BOX_END) {
				continue;
			}
			// Each element renders with its own id as the source name.
			context.setSourceName(element.getId());
			String html = theme == null ? "" : element.render(theme, exportType);
			// closeVoidTags runs before rewriteImages, so img tags are already self-closed when
			// their src is rewritten.
			body.append("<div id=\"r_").append(XhtmlPage.escape(element.getContextId())).append("\">")
				.append(rewriteImages(XhtmlPage.closeVoidTags(html)))
				.append("</div>\n");
		}

		String footnotes = new FootnotePanel(exportType).getText();
		if (footnotes != null && !footnotes.isEmpty()) {
			body.append("<aside epub:type=\"footnotes\">").append(XhtmlPage.closeVoidTags(footnotes)).append("</aside>\n");
		}
		context.clearEntries();
		body.append("</section>");

		XhtmlPage.write(rootDir, fileName + ".xhtml", chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD), holder == null ? null : holder.getBook().getLocale(), body.toString());
	}

	private String rewriteImages(String html) {
		Matcher m = IMG_SRC.matcher(html);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String src = m.group(2);
			String path = src;
			// Only server image paths and http URLs are copied; any other src stays as it is.
			// "&amp;" is turned back to "&" because the src was read from escaped markup.
			if (src.startsWith("/r/image/get/") || src.startsWith("http")) {
				path = imageExporter.imagePath(src.replace("&amp;", "&"));
			}
			// The path is escaped again for the attribute. quoteReplacement keeps any "$" and "\"
			// in it literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + XhtmlPage.escape(path) + m.group(3)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
