/*
 * Renders an inline "see also" element: a bold label plus, for non-blank content, the
 * UIInlineSeeAlso markup in edit mode. EPUB and HTML exports drop the element, other exports
 * render UIInlineSeeAlso directly, and Word output is empty.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.book.html.UIInlineSeeAlso;
import com.zensario.theme.Theme;
import com.zensario.word.writer.WordWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Inline see also renderer.
 *
 */
public final class InlineSeeAlsoRenderer extends BaseElement {

    @Override
    protected final void writeContent(final ChapterElement element, final XmlWriter out) {
        out.openTag("b")
                .appendI18n("label.inline_see_also")
                .openTag("/b");

        if (StringUtils.isNotBlank(element.getContent())) {
            new UIInlineSeeAlso(element, ExportType.EDIT).renderTo(out);
        }
    }

    @Override
    public final String render(final Theme theTheme, final ExportType theExportType) {
        // EPUB and HTML return an empty string, while blank content in other export types returns
        // null. Callers therefore see two distinct empty results.
        if (theExportType == ExportType.EPUB || theExportType == ExportType.HTML) {
            return "";
        } else {
            final ChapterElement element = this.getElement();

            if (StringUtils.isBlank(element.getContent())) {
                return null;
            }

            return new UIInlineSeeAlso(element).render();
        }
    }

    /**
     * Overrides the base Word output with nothing, so the element leaves no trace in Word
     * documents.
     */
    @Override
    public final void writeWordContent(final WordWriter word) {
    }
}
