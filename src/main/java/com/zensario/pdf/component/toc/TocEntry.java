/*
 * Holds one table-of-contents entry: its key, its text with cite elements removed, its outline
 * category and the compact flag. It also holds the page, y and paragraph that PostProcessor
 * records during layout. getCategory groups detailed outline types into front matter, chapter or
 * back matter for spacing. resolveStyle picks and caches a style by category. computeSize measures
 * the last laid-out line and reads that cached style, so both setParagraph and resolveStyle must
 * come first.
 */
package com.zensario.pdf.component.toc;

import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.component.text.JustifiedText;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.element.TextLine;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.style.StyleOverlay;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.pdf.syntax.interactive.OutlineType;

import java.util.List;

final class TocEntry {
    private final String key;
    private final String text;
    private final OutlineType category;
    private final boolean compact;

    private Page page;
    private float y;
    private Paragraph paragraph;
    private ComputedStyle style;

    TocEntry(String key, String text, OutlineType category, boolean compact) {
        this.key = key;
        // Each <cite ...>...</cite> element is removed non-greedily, so "Intro<cite
        // id=1>[3]</cite>" becomes "Intro". Because . doesn't match newlines, a cite that spans
        // lines stays. A null text stays null.
        this.text = text != null ? text.replaceAll("<cite[^>]*>.*?</cite>", "") : null;
        this.category = category;
        this.compact = compact;
    }

    final String getKey() {
        return key;
    }

    final String getText() {
        return text;
    }

    /**
     * Headings, figures and other unlisted types return null, so they never trigger or update the
     * group spacing.
     */
    final OutlineType getCategory() {
        if (category == OutlineType.FRONT_MATTER) {
            return OutlineType.FRONT_MATTER;
        } else if (category == OutlineType.BACK_MATTER || category == OutlineType.APPENDIX || category == OutlineType.APPENDIX_IN_PART) {
            return OutlineType.BACK_MATTER;
        } else if (category == OutlineType.PART || category == OutlineType.CHAPTER || category == OutlineType.CHAPTER_ALWAYS_TOP) {
            return OutlineType.CHAPTER;
        } else {
            return null;
        }
    }

    final ComputedStyle resolveStyle(DocumentFlow layout) {
        // The style is resolved once and cached, so the compact margin shift below is applied only
        // on the first call. Categories without a case leave it null.
        if (style == null) {
            switch (category) {
                case PART:
                    style = layout.findFont("toc_part");
                    break;
                case CHAPTER:
                case CHAPTER_ALWAYS_TOP:
                    style = layout.findFont("toc_chapter");
                    break;
                case APPENDIX:
                case APPENDIX_IN_PART:
                    style = layout.findFont("toc_appendix");
                    break;
                case FRONT_MATTER:
                    style = layout.findFont("toc_front_matter");
                    break;
                case BACK_MATTER:
                    style = layout.findFont("toc_back_matter");
                    break;
                case HEADING1:
                case FIGURE:
                case TABLE:
                case CODE:
                    style = layout.findFont("toc_heading1");
                    break;
                case HEADING2:
                    style = layout.findFont("toc_heading2");
                    break;
                case HEADING3:
                    style = layout.findFont("toc_heading3");
                    break;
                case HEADING4:
                    style = layout.findFont("toc_heading4");
                    break;
                case HEADING5:
                    style = layout.findFont("toc_heading5");
                    break;
                default:
                    break;
            }
            // compact entries are indented relative to the first heading level
            if (compact) {
                final StyleOverlay overlay = new StyleOverlay(style);
                overlay.setMarginLeft(overlay.getMarginLeft() - layout.findFont("toc_heading1").getMarginLeft());
                style = overlay;
            }
        }
        return style;
    }

    final Page getPage() {
        return page;
    }

    final void setPage(Page page) {
        this.page = page;
    }

    final float getY() {
        return y;
    }

    final void setY(float y) {
        this.y = y;
    }

    final float computeSize() {
        // The result is where the entry's last line ends: its width plus the style's left margin
        // plus 10. For example, a 120-unit line with an 18 margin gives 148.
        final List<TextLine> lines = paragraph.layoutLines(0);
        final TextLine lastLine = lines.get(lines.size() - 1);
        return lastLine.totalWidth() + style.getMarginLeft() + 10;
    }

    final void setParagraph(JustifiedText paragraph) {
        this.paragraph = paragraph;
    }
}
