/*
 * Emits the book's front page as a fixed sequence of right-aligned paragraphs: two blank
 * paragraphs, an optional subtitle, the title, an optional author, nine blank spacer paragraphs
 * and an optional edition line. Each text paragraph is opened on the XmlWriter passed to
 * writeFrontMatter and gets the same paragraph properties. It also wraps its runs in a bookmark
 * named from a fixed prefix plus a generated hex string. Blank paragraphs go through the
 * WordWriter instead of the XmlWriter. Text is split into styled runs, so superscript and inline
 * code keep their own formatting while size and bold apply to the whole paragraph.
 */
package com.zensario.word.sections;

import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Book;
import com.zensario.theme.StyleType;
import com.zensario.util.AppUtils;
import com.zensario.word.writer.WordWriter;
import com.zensario.word.writer.defaults.StyledRun;

import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the front matter section of a Word document as right-aligned
 * paragraphs separated by blank paragraphs.
 *
 * @see WordWriter
 */
public final class FrontMatterWriter {

    private final WordWriter styles;
    private final Book book;

    public FrontMatterWriter(WordWriter styles, Book book) {
        this.styles = styles;
        this.book = book;
    }

    public final void writeFrontMatter(XmlWriter xml) {
        // Leading blank paragraphs
        styles.addEmptyParagraph();
        styles.addEmptyParagraph();

        // The subtitle, author and edition paragraphs, and their bookmarks, are left out when the
        // formatted text is blank. The title paragraph has no such check and is always written.
        String subtitle;
        if (!StringUtils.isBlank(subtitle = book.formatSubtitle(TextMode.HTML_MD))) {
            xml.openTag("w:p");
            writeParagraphAlignment(xml);
            styles.openBookmark(xml, ignoreBookmarkName());
            writeParagraphs(xml, subtitle, 12, true);
            styles.closeBookmark(xml);
            xml.openTag("/w:p");
        }

        xml.openTag("w:p");
        writeParagraphAlignment(xml);
        styles.openBookmark(xml, ignoreBookmarkName());
        writeParagraphs(xml, book.formatTitle(TextMode.PLAIN_TITLE, TextMode.MD), 28,
                true);
        styles.closeBookmark(xml);
        xml.openTag("/w:p");

        String author;
        if (!StringUtils.isBlank(author = book.formatAuthor(TextMode.HTML_MD))) {
            xml.openTag("w:p");
            writeParagraphAlignment(xml);
            styles.openBookmark(xml, ignoreBookmarkName());
            writeParagraphs(xml, author, 14, false);
            styles.closeBookmark(xml);
            xml.openTag("/w:p");
        }

        // Spacer blank paragraphs
        IntStream.range(0, 9).forEach((i) -> styles.addEmptyParagraph());

        String edition;
        if (!StringUtils.isBlank(edition = book.formatEdition(TextMode.HTML_MD))) {
            xml.openTag("w:p");
            writeParagraphAlignment(xml);
            styles.openBookmark(xml, ignoreBookmarkName());
            writeParagraphs(xml, edition, 14, true);
            styles.closeBookmark(xml);
            xml.openTag("/w:p");
        }
    }

    private void writeParagraphs(XmlWriter xml, String text,
                                 int halfPoints, boolean bold) {
        // Every run from the text goes into the paragraph the caller already opened. Size and bold
        // are the same for all runs; superscript and inline code come from each run.
        final java.util.List<StyledRun> styledRuns = StyledRun.split(text);

        for (StyledRun run : styledRuns) {
            writeRun(xml, run.text(), halfPoints, bold, run.isSuperscript(),
                    run.isInlineCode());
        }
    }

    private void writeRun(XmlWriter xml, String content,
                          int halfPoints, boolean bold,
                          boolean isSup, boolean isInlineCode) {
        xml.openTag("w:r");

        xml.openTag("w:rPr");

        if (isInlineCode) {
            xml.emptyTag("w:rStyle", "w:val",
                styles.getStyle(StyleType.INLINE_CODE).getStyleId());
        }

        // w:sz counts half-points, so the value is doubled: the title's 28 becomes 56, which Word
        // renders as 28 point.
        xml.emptyTag("w:sz", "w:val", halfPoints << 1);

        if (bold) {
            xml.emptyTag("w:b");
        }

        if (isSup) {
            xml.emptyTag("w:vertAlign", "w:val", "superscript");
        }

        xml.openTag("/w:rPr");

        // xml:space=preserve keeps leading and trailing spaces, which matter at the boundaries
        // where one paragraph is split into several runs.
        xml.openTag("w:t", "xml:space", "preserve").
               appendCData(content).
               openTag("/w:t");

        xml.openTag("/w:r");
    }

    private static void writeParagraphAlignment(XmlWriter xml) {
        xml.openTag("w:pPr");
        xml.emptyTag("w:spacing", "w:before", "0", "w:after", "0", "w:line",
                          240, "w:lineRule", "auto");
        xml.emptyTag("w:jc", "w:val", "right");
        xml.openTag("/w:pPr");
    }

    private static String ignoreBookmarkName() {
        return "_ignore_" + AppUtils.generateRandomHex();
    }
}
