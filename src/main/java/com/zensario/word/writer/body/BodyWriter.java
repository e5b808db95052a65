package com.zensario.word.writer.body;

import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.MarkupDocument;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.theme.StyleType;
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
			StyleType.HEADING1, StyleType.HEADING2, StyleType.HEADING3, StyleType.HEADING4, StyleType.HEADING5,
			StyleType.HEADLINE, StyleType.DEFINITION_LIST_TERM, StyleType.DEFINITION_LIST_DESCRIPTION, StyleType.CALLOUT_LIST,
			StyleType.STEP, StyleType.IMAGE, StyleType.IMAGE_CAPTION, StyleType.TABLE_CAPTION, StyleType.CODE_CAPTION,
			StyleType.ORDERED_LIST, StyleType.UNORDERED_LIST, StyleType.BOX);

	private static final Pattern BLOCK = Pattern.compile("<(p|li|h[1-6]|pre|dt|dd|caption|figcaption)\\b[^>]*>(.*?)</\\1>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern ROW = Pattern.compile("<tr\\b[^>]*>(.*?)</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern CELL = Pattern.compile("<(td|th)\\b[^>]*>(.*?)</\\1>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final WordMaker wordMaker;
	private final DefaultStyles styles;
	private BookHolder holder;
	private int bookmarkId;

	public BodyWriter(WordMaker wordMaker, DefaultStyles styles, PackageWriter packageWriter) {
		this.wordMaker = wordMaker;
		this.styles = styles;
	}

	public Book getBook() {
		return holder == null ? null : holder.getBook();
	}

	/** Called by the document writer when it starts on a book. */
	public void begin(BookHolder holder) {
		this.holder = holder;
	}

	/**
	 * The style id of a block type; types without a Word style of their own use NORMAL. The flag
	 * asks for the indented variant.
	 */
	public String styleIdOf(StyleType type, boolean indented) {
		return styles.getStyle(type != null && BLOCK_STYLES.contains(type) ? type : StyleType.NORMAL, null, indented).getStyleId();
	}

	private String styleIdOf(StyleType type) {
		return styleIdOf(type, false);
	}

	/**
	 * Writes HTML content as paragraphs: one per block element (p, li, h1..h6, ...), or one for
	 * the whole text when it has none. The first paragraph carries the bookmark, when given.
	 */
	public void writeBlocks(XmlWriter xml, String styleId, String html, String bookmark) {
		List<String> blocks = blocksOf(html);
		if (blocks.isEmpty()) {
			blocks.add("");
		}
		for (int i = 0; i < blocks.size(); i++) {
			writeParagraph(xml, styleId, StyledRun.split(blocks.get(i)), i == 0 ? bookmark : null);
		}
	}

	/** Writes HTML text as one paragraph. */
	public void writeParagraph(XmlWriter xml, String styleId, String html, String bookmark) {
		writeParagraph(xml, styleId, StyledRun.split(stripBlockTags(html)), bookmark);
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

	/** Each source line (HTML text: tags dropped, entities decoded) becomes a line of one paragraph, separated by breaks. */
	public void writeCode(XmlWriter xml, String styleId, String content) {
		String text = content == null ? "" : content;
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
			xml.openTag("w:t", "xml:space", "preserve").appendText(escape(StringEscapeUtils.unescapeHtml4(lines[i].replaceAll("<[^>]+>", "")))).openTag("/w:t");
			xml.openTag("/w:r");
		}
		xml.openTag("/w:p");
	}

	/**
	 * List markup (MarkupDocument lines) or HTML list items as numbered paragraphs on the
	 * numbering part, three levels deep; every ordered list restarts its numbering. Lines that
	 * continue an item, or stand outside a list, are plain paragraphs of the list style.
	 */
	public void writeList(XmlWriter xml, StyleType type, String content) {
		String styleId = styles.getStyle(type, null).getStyleId();
		if (content != null && content.contains("<li")) {
			int numId = wordMaker.getNumberingPart().registerOrderedList(type, true);
			for (String item : blocksOf(content)) {
				writeParagraph(xml, styleId, StyledRun.split(item), null, new int[]{numId, 0});
			}
			return;
		}
		int[] numIds = new int[2];
		new MarkupDocument(content).renderTo((text, level, first, ordered) -> {
			if (level < 0 || !first) {
				writeParagraph(xml, styleId, StyledRun.split(text), null);
				return;
			}
			int kind = ordered ? 0 : 1;
			if (numIds[kind] == 0) {
				numIds[kind] = wordMaker.getNumberingPart().registerOrderedList(ordered ? StyleType.ORDERED_LIST : StyleType.UNORDERED_LIST, true);
			}
			writeParagraph(xml, styleId, StyledRun.split(text), null, new int[]{numIds[kind], Math.min(level, 2)});
		}, true);
	}

	/** A grid table with one paragraph per cell; header cells are bold. */
	public void writeTable(XmlWriter xml, String html) {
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
