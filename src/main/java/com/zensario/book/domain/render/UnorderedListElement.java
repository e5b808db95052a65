/*
 * Renders an unordered list. applyCssMarginTop parses the list markup, records its indent type in
 * the current numbering context and stores the inner items in html, which writeContent later
 * writes inside the element's own ul. For this reason applyCssMarginTop must run before
 * writeContent. The PDF path does not use that field and parses the content again with ListParser.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.MarkupDocument;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.list.ListParser;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Unordered list renderer: the list markup is rendered as nested &lt;li&gt; items inside the
 * element's &lt;ul&gt;.
 */
public final class UnorderedListElement extends BaseElement {

    /**
     * Set only in applyCssMarginTop; null until that runs.
     */
    private String html;

    public UnorderedListElement() {
        super("ul");
    }

    @Override
    protected final void applyCssMarginTop(ExportType exportType, ChapterElement element) {
        super.applyCssMarginTop(exportType, element);

        MarkupDocument doc = new MarkupDocument(element.getContent());
        String renderedHtml = doc.render();
        NumberingContext.currentContext().setIndentType(doc.getIndentType());
        // An empty render hides the element and still writes one empty li, so the ul keeps an
        // item.
        if (StringUtils.isEmpty(renderedHtml)) {
            setStyle("display: none");
            this.html = "<li></li>";
        } else {
            // drop the outer "<ul>" and "</ul>": the element's own tag is the list
            String trimLi = renderedHtml.substring(4);
            // E.g. "<ul><li>a</li></ul>" becomes "<li>a</li>": the first four and last five
            // characters are cut, which relies on the render starting with <ul> and ending with
            // </ul>.
            this.html = trimLi.substring(0, trimLi.length() - 5);
        }
    }

    @Override
    protected final void writeContent(ChapterElement element, XmlWriter out) {
        out.appendText(html);
    }

    @Override
    public final List<ContentComponent> createPdfComponents(Chapter chapter, Theme theme, StyleCache styleCache) {
        return new ListParser(styleCache).parse(getElement().getContent());
    }
}
