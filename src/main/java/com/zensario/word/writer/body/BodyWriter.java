package com.zensario.word.writer.body;

import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.word.WordMaker;
import com.zensario.word.writer.PackageWriter;
import com.zensario.word.writer.defaults.DefaultStyles;
import com.zensario.word.writer.defaults.StyledRun;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Writes the elements of a chapter as WordprocessingML paragraphs: headings with a "_Ref"
 * bookmark for the table of contents, code blocks line by line, list items on the numbering part,
 * tables as a grid of cells, and every other block as paragraphs in its style.
 */
public final class BodyWriter {

	private static final Set<StyleType> BLOCK_STYLES = EnumSet.of(StyleType.CODE, StyleType.COMMAND, StyleType.PRE,
			StyleType.BLOCKQUOTE, StyleType.EPIGRAPH, StyleType.NOTE, StyleType.TIP, StyleType.CAUTION,
			StyleType.HEADING1, StyleType.HEADING2, StyleType.HEADING3, StyleType.HEADING4, StyleType.HEADING5);

	private static final Pattern BLOCK = Pattern.compile("<(p|li|h[1-6]|pre|dt|dd|caption|figcaption)\\b[^>]*>(.*?)</\\1>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern ROW = Pattern.compile("<tr\\b[^>]*>(.*?)</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern CELL = Pattern.compile("<(td|th)\\b[^>]*>(.*?)</\\1>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final WordMaker wordMaker;
	private final DefaultStyles styles;
	private final PackageWriter packageWriter;
	private BookHolder holder;
	private int bookmarkId;

	public BodyWriter(WordMaker wordMaker, DefaultStyles styles, PackageWriter packageWriter) {
		this.wordMaker = wordMaker;
		this.styles = styles;
		this.packageWriter = packageWriter;
	}

	public Book getBook() {
		return holder == null ? null : holder.getBook();
	}

	/** Writes every element of the chapter, in order. */
	public void writeElements(XmlWriter xml, BookHolder holder, Chapter chapter) {
		this.holder = holder;
		Theme theme = holder.getTheme();
		NumberingContext context = NumberingContext.currentContext();
		for (ChapterElement element : holder.getChapterElements(chapter)) {
			StyleType type = element.getStyleType();
			if (type == StyleType.BOX_START || type == StyleType.BOX_END) {
				continue;
			}
			context.setSourceName(element.getId());
			String html = theme == null ? "" : element.render(theme, ExportType.WORD);
			if (type != null && type.isHeading()) {
				writeParagraph(xml, styleIdOf(type), StyledRun.split(stripBlockTags(html)), "_Ref" + element.getId());
			} else if (type == StyleType.CODE || type == StyleType.COMMAND || type == StyleType.PRE) {
				writeCode(xml, styleIdOf(type), html);
			} else if (type == StyleType.ORDERED_LIST || type == StyleType.UNORDERED_LIST) {
				writeList(xml, type, html);
			} else if (type == StyleType.TABLE) {
				writeTable(xml, html);
			} else {
				String styleId = styleIdOf(type);
				List<String> blocks = blocksOf(html);
				for (String block : blocks) {
					writeParagraph(xml, styleId, StyledRun.split(block), null);
				}
			}
		}
	}

	private String styleIdOf(StyleType type) {
		return styles.getStyle(type != null && BLOCK_STYLES.contains(type) ? type : StyleType.NORMAL, null).getStyleId();
	}

	private static List<String> blocksOf(String html) {
		List<String> blocks = new ArrayList<>();
		if (StringUtils.isBlank(html)) {
			return blocks;
		}
		Matcher m = BLOCK.matcher(html);
		while (m.find()) {
			blocks.add(m.group(2));
		}
		if (blocks.isEmpty()) {
			blocks.add(html);
		}
		return blocks;
	}

	private static String stripBlockTags(String html) {
		List<String> blocks = blocksOf(html);
		return blocks.isEmpty() ? "" : String.join(" ", blocks);
	}

	private void writeParagraph(XmlWriter xml, String styleId, List<StyledRun> runs, String bookmark) {
		writeParagraph(xml, styleId, runs, bookmark, null);
	}

	private void writeParagraph(XmlWriter xml, String styleId, List<StyledRun> runs, String bookmark, int[] numbering) {
		xml.openTag("w:p");
		xml.openTag("w:pPr");
		xml.emptyTag("w:pStyle", "w:val", styleId);
		if (numbering != null) {
			xml.openTag("w:numPr");
			xml.emptyTag("w:ilvl", "w:val", numbering[1]);
			xml.emptyTag("w:numId", "w:val", numbering[0]);
			xml.openTag("/w:numPr");
		}
		xml.openTag("/w:pPr");
		int id = -1;
		if (bookmark != null) {
			id = bookmarkId++;
			xml.emptyTag("w:bookmarkStart", "w:id", Integer.toString(id), "w:name", bookmark);
		}
		for (StyledRun run : runs) {
			writeRun(xml, run.text(), run.isSuperscript(), run.isInlineCode());
		}
		if (bookmark != null) {
			xml.emptyTag("w:bookmarkEnd", "w:id", Integer.toString(id));
		}
		xml.openTag("/w:p");
	}

	private void writeRun(XmlWriter xml, String text, boolean superscript, boolean inlineCode) {
		xml.openTag("w:r");
		if (superscript || inlineCode) {
			xml.openTag("w:rPr");
			if (inlineCode) {
				xml.emptyTag("w:rStyle", "w:val", styles.getStyle(StyleType.INLINE_CODE, null).getStyleId());
			}
			if (superscript) {
				xml.emptyTag("w:vertAlign", "w:val", "superscript");
			}
			xml.openTag("/w:rPr");
		}
		xml.openTag("w:t", "xml:space", "preserve").appendText(escape(text)).openTag("/w:t");
		xml.openTag("/w:r");
	}

	/** Each source line becomes a line of one paragraph, separated by breaks. */
	private void writeCode(XmlWriter xml, String styleId, String html) {
		String text = StringEscapeUtils.unescapeHtml4(html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]+>", ""));
		xml.openTag("w:p");
		xml.openTag("w:pPr");
		xml.emptyTag("w:pStyle", "w:val", styleId);
		xml.openTag("/w:pPr");
		String[] lines = text.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			xml.openTag("w:r");
			if (i > 0) {
				xml.emptyTag("w:br");
			}
			xml.openTag("w:t", "xml:space", "preserve").appendText(escape(lines[i])).openTag("/w:t");
			xml.openTag("/w:r");
		}
		xml.openTag("/w:p");
	}

	/** List items on the numbering part; every ordered list restarts its numbering. */
	private void writeList(XmlWriter xml, StyleType type, String html) {
		int numId = wordMaker.getDocumentWriter().registerOrderedList(type, true);
		String styleId = styles.getStyle(type, null).getStyleId();
		for (String item : blocksOf(html)) {
			writeParagraph(xml, styleId, StyledRun.split(item), null, new int[]{numId, 0});
		}
	}

	/** A grid table with one paragraph per cell; header cells are bold. */
	private void writeTable(XmlWriter xml, String html) {
		List<List<String[]>> rows = new ArrayList<>();
		int columns = 0;
		Matcher rowMatcher = ROW.matcher(html == null ? "" : html);
		while (rowMatcher.find()) {
			List<String[]> cells = new ArrayList<>();
			Matcher cellMatcher = CELL.matcher(rowMatcher.group(1));
			while (cellMatcher.find()) {
				cells.add(new String[]{cellMatcher.group(1).toLowerCase(), cellMatcher.group(2)});
			}
			columns = Math.max(columns, cells.size());
			rows.add(cells);
		}
		if (columns == 0) {
			for (String block : blocksOf(html)) {
				writeParagraph(xml, styleIdOf(StyleType.NORMAL), StyledRun.split(block), null);
			}
			return;
		}
		xml.openTag("w:tbl");
		xml.openTag("w:tblPr");
		xml.emptyTag("w:tblW", "w:w", 5000, "w:type", "pct");
		xml.openTag("w:tblBorders");
		for (String side : new String[]{"top", "left", "bottom", "right", "insideH", "insideV"}) {
			xml.emptyTag("w:" + side, "w:val", "single", "w:sz", 4, "w:space", "0", "w:color", "BBBBBB");
		}
		xml.openTag("/w:tblBorders");
		xml.openTag("/w:tblPr");
		xml.openTag("w:tblGrid");
		for (int i = 0; i < columns; i++) {
			xml.emptyTag("w:gridCol", "w:w", 9026 / columns);
		}
		xml.openTag("/w:tblGrid");
		String normal = styleIdOf(StyleType.NORMAL);
		for (List<String[]> cells : rows) {
			xml.openTag("w:tr");
			for (int i = 0; i < columns; i++) {
				xml.openTag("w:tc");
				xml.openTag("w:tcPr");
				xml.emptyTag("w:tcW", "w:w", 9026 / columns, "w:type", "dxa");
				xml.openTag("/w:tcPr");
				String[] cell = i < cells.size() ? cells.get(i) : new String[]{"td", ""};
				xml.openTag("w:p");
				xml.openTag("w:pPr");
				xml.emptyTag("w:pStyle", "w:val", normal);
				xml.openTag("/w:pPr");
				for (StyledRun run : StyledRun.split(cell[1])) {
					xml.openTag("w:r");
					if ("th".equals(cell[0])) {
						xml.openTag("w:rPr").emptyTag("w:b").openTag("/w:rPr");
					}
					xml.openTag("w:t", "xml:space", "preserve").appendText(escape(run.text())).openTag("/w:t");
					xml.openTag("/w:r");
				}
				xml.openTag("/w:p");
				xml.openTag("/w:tc");
			}
			xml.openTag("/w:tr");
		}
		xml.openTag("/w:tbl");
		// Word needs a paragraph between two tables.
		xml.openTag("w:p").openTag("/w:p");
	}

	static String escape(String text) {
		return text == null ? "" : StringEscapeUtils.escapeXml10(text);
	}
}
