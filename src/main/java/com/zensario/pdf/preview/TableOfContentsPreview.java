/*
 * Draws a sample table of contents. It builds a fixed list of entries running from front matter
 * through parts, chapters, five heading levels and an appendix to back matter, then draws each
 * title and a right-aligned page number in the style named after the entry's type. Number prefixes
 * come from fmt, which formats and advances the shared numbering context, so the entries are
 * created in reading order. The chapter's type is changed on the same Chapter object the context
 * holds, before the appendix and back-matter entries are built.
 */
package com.zensario.pdf.preview;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterType;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.theme.StyleType;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.theme.numbering.SectionNumber;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

public class TableOfContentsPreview extends ThemePreviewPanel {
	private static final long serialVersionUID = -1558263306896860147L;

	/**
	 * Built anew on each drawSamples call and read by fmt.
	 */
	private NumberingContext numbering;

	@Override
	protected final void drawSamples(final Graphics2D canvas) {
		final String s1 = "index_group";
		applyNegativeMargin(s1);
		// A new context on every draw makes the sample numbers restart from the beginning each
		// time the panel paints.
		numbering = new NumberingContext();
		final Chapter chapter = new Chapter();
		numbering.setChapter(chapter);
		final List<TocEntry> entries = new ArrayList<TocEntry>();
		// Front and back matter entries pass a null prefix, so their titles carry no number and
		// fmt is not called for them.
		entries.add(new TocEntry(StyleType.TOC_FRONT_MATTER, null, "Preface", "v"));
		entries.add(new TocEntry(StyleType.TOC_FRONT_MATTER, null, "Acknowledgments", "vii"));
		entries.add(new TocEntry(StyleType.TOC_CHAPTER, fmt("chapter_title"), "Introduction", "1"));
		entries.add(new TocEntry(StyleType.TOC_HEADING1, fmt("heading1"), "A (very) brief history of concurrency", "1"));
		entries.add(new TocEntry(StyleType.TOC_HEADING1, fmt("heading1"), "Benefits of threads", "3"));
		entries.add(new TocEntry(StyleType.TOC_HEADING1, fmt("heading1"), "Risks of threads", "5"));
		entries.add(new TocEntry(StyleType.TOC_HEADING1, fmt("heading1"), "Threads are everywhere", "9"));
		entries.add(new TocEntry(StyleType.TOC_PART, fmt("part_title"), "Fundamentals", "13"));
		entries.add(new TocEntry(StyleType.TOC_CHAPTER, fmt("chapter_title"), "Thread Safety", "15"));
		entries.add(new TocEntry(StyleType.TOC_HEADING1, fmt("heading1"), "What is thread safety?", "17"));
		entries.add(new TocEntry(StyleType.TOC_HEADING2, fmt("heading2"), "Atomicity", "19"));
		entries.add(new TocEntry(StyleType.TOC_HEADING3, fmt("heading3"), "Locking", "23"));
		entries.add(new TocEntry(StyleType.TOC_HEADING4, fmt("heading4"), "Guarding stat with locks", "27"));
		entries.add(new TocEntry(StyleType.TOC_HEADING5, fmt("heading5"), "Liveness and performance", "29"));
		entries.add(new TocEntry(StyleType.TOC_CHAPTER, fmt("chapter_title"), "Sharing Objects", "33"));
		entries.add(new TocEntry(StyleType.TOC_HEADING1, fmt("heading1"), "Visibility", "33"));
		entries.add(new TocEntry(StyleType.TOC_HEADING1, fmt("heading1"), "Publication and escape", "39"));
		entries.add(new TocEntry(StyleType.TOC_HEADING1, fmt("heading1"), "Thread confinement", "42"));
		entries.add(new TocEntry(StyleType.TOC_HEADING1, fmt("heading1"), "Immutability", "46"));
		entries.add(new TocEntry(StyleType.TOC_HEADING1, fmt("heading1"), "Safe publication", "49"));
		entries.add(new TocEntry(StyleType.TOC_PART, fmt("part_title"), "Structuring Concurrent Applications", "111"));
		entries.add(new TocEntry(StyleType.TOC_CHAPTER, fmt("chapter_title"), "Task Execution", "113"));
		entries.add(new TocEntry(StyleType.TOC_HEADING1, fmt("heading1"), "Executing tasks in threads", "113"));
		entries.add(new TocEntry(StyleType.TOC_HEADING1, fmt("heading1"), "The Executor framework", "117"));
		entries.add(new TocEntry(StyleType.TOC_HEADING1, fmt("heading1"), "Finding exploitable parallelism", "123"));
		// The type is set before the appendix entry is built, so the appendix prefix is formatted
		// with this chapter type in place.
		chapter.setType(ChapterType.APPENDIX);
		entries.add(new TocEntry(StyleType.TOC_APPENDIX, fmt("appendix_title"), "Annotations for Concurrency", "353"));
		chapter.setType(ChapterType.BACK_CHAPTER);
		entries.add(new TocEntry(StyleType.TOC_BACK_MATTER, null, "Bibliography", "355"));
		chapter.setType(ChapterType.INDEX);
		entries.add(new TocEntry(StyleType.TOC_BACK_MATTER, null, "Index", "359"));

		String lastStyle = s1;
		for (final TocEntry entry : entries) {
			// The style key is the lowercase type name, so TOC_HEADING1 becomes "toc_heading1";
			// the same key drives the spacing, the title and the page number.
			final String sk = entry.type.toString().toLowerCase();
			// Spacing comes from the previous entry's style and this one's; the first entry
			// measures from "index_group".
			advanceByMax(lastStyle, sk);
			drawLabel(canvas, entry.title, sk);
			final ComputedStyle pageNumber = getStyle(sk);
			final float width = pageNumber.measureText(entry.page);
			// The page number is drawn on the same baseline y as the title that was just drawn.
			final float savedY = cursorY;
			/* Right-align the page number. */
			drawStyledText(canvas, entry.page, toPixels(getCursorX() + 500.0F
					- width), savedY, getStyle(sk));
			lastStyle = sk;
		}
	}

	/**
	 * Builds a section number from the style for the key, then formats the current value and
	 * advances its counter in the shared context, so repeated calls with one key give successive
	 * numbers.
	 */
	private String fmt(final String key) {
		final SectionNumber section = new SectionNumber(getStyle(key).getStyle());
		return section.formatAndAdvance(numbering);
	}
}
