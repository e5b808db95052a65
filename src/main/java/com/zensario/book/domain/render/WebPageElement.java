package com.zensario.book.domain.render;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.book.page.WebPage;
import com.zensario.word.writer.WordWriter;

/**
 * Embeds a web page, whose id is the element's content: the editor shows a label with the page
 * name, exports the page's html.
 */
public final class WebPageElement extends BaseElement {

    /**
     * writeContent has no export type parameter, so it reads the value stored by
     * applyCssMarginTop, which must run first.
     */
    private ExportType exportType;

    @Override
    protected final void applyCssMarginTop(ExportType exportType, ChapterElement element) {
        super.applyCssMarginTop(exportType, element);
        this.exportType = exportType;
    }

    @Override
    protected final void writeContent(ChapterElement element, XmlWriter out) {
        WebPage page = WebPage.findById(element.getContent());
        // Only the editor shows the label and page name; every other export writes only the page's
        // html.
        if (exportType == ExportType.EDIT) {
            out.appendText(I18n.translate("label.web_page"));
            if (page != null) {
                out.openTag("span", "class", "parameter", "data-value", page.getId()).appendHtml(page.getName())
                        .openTag("/span");
            }
        } else if (page != null) {
            out.appendText(page.getHtml());
        }
    }

    /**
     * A web page has no Word form.
     */
    @Override
    public final void writeWordContent(WordWriter word) {
    }
}
