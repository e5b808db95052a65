/*
 * Represents a manual page break. It shows a label in the editor, an empty div with CSS page-break
 * properties for EPUB, the base rendering for other exports, and a real page break in Word.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.theme.Theme;
import com.zensario.word.writer.WordWriter;

/**
 * Page break renderer.
 *
 */
public final class PageBreakRenderer extends BaseElement {

    @Override
    protected final void writeContent(final ChapterElement theElement, final XmlWriter theOut) {
        theOut.appendText(I18n.translate("label.page_break"));
    }

    @Override
    public final String render(final Theme theTheme, final ExportType theExportType) {
        if (theExportType == ExportType.EPUB) {
            final ChapterElement element = this.getElement();
            final XmlWriter out = new XmlWriter();
            // The id is the context id with an "r_" prefix, and data-element-id carries the
            // original id. Both break-before and page-break-before are set, so readers that honour
            // either property break the page.
            out.openTag("div",
                      "id", "r_" + element.getContextId(),
                      "class", "element page_break",
                      "style", "break-before: page; page-break-before: always;",
                      "data-element-id", element.getOriginalId());
            out.openTag("/div");

            return out.toString();
        } else {
            return super.render(theTheme, theExportType);
        }
    }

    @Override
    public final void writeWordContent(final WordWriter word) {
        word.addPageBreak();
    }
}
