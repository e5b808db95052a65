/*
 * Renders a JavaScript module element differently per export. The editor shows the escaped module
 * URL and any alternative URL. EPUB, PDF and Word get a plain link from buildLink. Other exports
 * emit a ui-javascript-module tag whose data-src carries the element id. The export type is
 * captured in applyCssMarginTop and read later in writeContent, so that method must run first.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.text.StyledParagraph;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.util.AppUtils;
import com.zensario.word.writer.WordWriter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Javascript module renderer.
 *
 */
public final class JavascriptModuleRenderer extends BaseElement {

    /**
     * Assigned only in applyCssMarginTop. While it is still null, writeContent takes the final
     * branch and emits the module tag.
     */
    private ExportType exportType;

    @Override
    protected final void applyCssMarginTop(final ExportType theExportType, final ChapterElement element) {
        super.applyCssMarginTop(theExportType, element);

        this.exportType = theExportType;
    }

    @Override
    protected final void writeContent(final ChapterElement element, final XmlWriter out) {
        if (this.exportType == ExportType.EDIT) {
            out.openTag("dl");
            out.openTag("dt").appendI18n("label.javascript_module");
            // The content and alternative URL are HTML-escaped before they are written.
            out.openTag("dd").appendText(StringEscapeUtils.escapeHtml4(element.getContent()));

            final String alternativeUrl = element.getConfigString("alternativeUrl", null);

            if (StringUtils.isNotBlank(alternativeUrl)) {
                out.openTag("dt").appendI18n("label.alternative_url");
                out.openTag("dd").appendText(StringEscapeUtils.escapeHtml4(alternativeUrl));
            }

            out.openTag("/dl");
        } else if (this.exportType == ExportType.EPUB) {
            out.appendText(buildLink(element));
        } else {
            final String url = element.getContent();

            if (StringUtils.isNotBlank(url)) {
                String src;

                // The element id is appended as a query parameter. Example with id 7:
                // "/mod.js?v=2" becomes "/mod.js?v=2&id=7", and "/mod.js" becomes "/mod.js?id=7".
                if (url.contains("?")) {
                    src = url + "&id=" + element.getId();
                } else {
                    src = url + "?id=" + element.getId();
                }

                // Only HTML exports turn a root-relative path into an absolute URL. Other exports
                // keep the path as given.
                if (this.exportType == ExportType.HTML && src.startsWith("/")) {
                    src = AppUtils.toAbsoluteUrl(src);
                }

                out.openTag("ui-javascript-module", "data-src", src)
                        .openTag("/ui-javascript-module");
            }
        }
    }

    @Override
    public final List<ContentComponent> createPdfComponents(final Chapter chapter, final Theme theme, final StyleCache styleCache) {
        List<ContentComponent> components = new ArrayList<>();

        components.add(new StyledParagraph(buildLink(getElement()), "normal"));

        return components;
    }

    @Override
    public final void writeWordContent(final WordWriter word) {
        word.addParagraph(StyleType.NORMAL, buildLink(getElement()), false);
    }

    /**
     * Prefers the alternativeUrl setting. A blank value falls back to the absolute document view
     * URL for this element id. The escaped URL serves both as the href and as the visible text
     * after the translated label.
     */
    private static String buildLink(final ChapterElement element) {
        String url = element.getConfigString("alternativeUrl", null);

        if (StringUtils.isBlank(url)) {
            url = AppUtils.toAbsoluteUrl("/r/document/view/" + element.getId());
        }

        final String escapedUrl = StringEscapeUtils.escapeHtml4(url);

        return String.format("<a href=\"%s\">%s: %s</a>", escapedUrl, I18n.translate("label.javascript_module"), escapedUrl);
    }
}
