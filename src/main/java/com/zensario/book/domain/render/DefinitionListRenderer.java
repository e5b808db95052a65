/*
 * Turns a definition-list element's raw text into HTML, PDF components or Word paragraphs. Each
 * output path first runs parseItems to get alternating term and description items, then emits them
 * in its own format. For HTML-based exports, render reads the element's layout style into a field
 * that elementClass and writeContent read. A style other than NONE swaps the container tag to div
 * and splits the list into one dl per term-description pair.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.LayoutStyle;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.list.DefinitionList;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.word.writer.WordWriter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class DefinitionListRenderer extends BaseElement {

    /**
     * Stays NONE until an HTML-based render reads a different style; other export types leave the
     * last value in place.
     */
    private LayoutStyle layoutStyle = LayoutStyle.NONE;

    public DefinitionListRenderer() {
        super("dl");
    }

    @Override
    public final String render(Theme theme, ExportType exportType) {
        if (exportType.isHtmlBased()) {
            ChapterElement element = getElement();
            layoutStyle = ChapterElementHelper.getLayoutStyle(element);

            if (layoutStyle != LayoutStyle.NONE) {
                setContainerTag("div");
            }
        }

        return super.render(theme, exportType);
    }

    @Override
    protected final String elementClass(ChapterElement element, ExportType exportType) {
        String css = super.elementClass(element, exportType);
        if (layoutStyle == LayoutStyle.NONE) {
            return css;
        }

        // Appends the layout name in lowercase, so the container gets a scrolling class and a
        // class for the chosen layout.
        return css + " mobile-scroll " + layoutStyle.toString().toLowerCase();
    }

    @Override
    protected final void writeContent(ChapterElement element, XmlWriter writer) {
        List<DefinitionListItem> list = parseItems(element.getContent());

        // render a single list
        if (layoutStyle == LayoutStyle.NONE) {
            for (DefinitionListItem item : list) {
                item.write(writer);
            }

            return;
        }

        // render multiple lists
        for (DefinitionListItem item : list) {
            // each term starts a new list
            if (item.isTerm()) {
                writer.openTag("dl", "class", "definition_list");
            }

            item.write(writer);

            // each description closes the list
            if (!item.isTerm()) {
                writer.openTag("/dl");
            }
        }
    }

    /**
     * Pdf version of the rendering.
     */
    @Override
    public final List<ContentComponent> createPdfComponents(Chapter chapter, Theme theme, StyleCache cache) {
        List<ContentComponent> components = new ArrayList<>();

        ChapterElement element = getElement();
        String prefix = element.getType();

        for (DefinitionListItem item : parseItems(element.getContent())) {
            if (item.isTerm()) {
                // A term becomes one component with its lines joined by spaces, while each
                // description line below gets its own component; styles are looked up as the
                // element type plus _term or _description.
                DefinitionList term = new DefinitionList(item.text(), cache.getStyle(prefix + "_term"), prefix);
                components.add(term);
            } else {
                for (String line : item.lines) {
                    DefinitionList description = new DefinitionList(line, cache.getStyle(prefix + "_description"), prefix);
                    components.add(description);
                }
            }
        }

        // Only the first and last components are marked with the top and bottom minimum; an empty
        // list skips this step, since get(0) would fail.
        if (!components.isEmpty()) {
            ((DefinitionList) components.get(0)).enableTopMinimum();
            ((DefinitionList) components.get(components.size() - 1)).enableBottomMinimum();
        }

        return components;
    }

    /**
     * Word version of the rendering.
     * User defined styles are written with the element type's term and description styles.
     */
    @Override
    public final void writeWordContent(WordWriter writer) {
        ChapterElement element = getElement();

        // use the user defined style
        if (element.getStyleType() == StyleType.USER_STYLE) {
            String prefix = element.getType();

            for (DefinitionListItem item : parseItems(element.getContent())) {
                if (item.isTerm()) {
                    // Unlike the HTML and PDF output, a term's lines are written here as separate
                    // paragraphs rather than joined.
                    for (String line : item.lines) {
                        writer.writeNamedStyle(StyleType.USER_STYLE, prefix + "_term", line);
                    }
                } else {
                    for (String line : item.lines) {
                        writer.writeNamedStyle(StyleType.USER_STYLE, prefix + "_description", line);
                    }
                }
            }

            return;
        }

        for (DefinitionListItem item : parseItems(element.getContent())) {

            // use the item's term or description style
            for (String line : item.lines) {
                // Without a user style, the item's own type (term or description) chooses the Word
                // style for each line.
                writer.writeStyled(item.type, line, false);
            }
        }
    }

    /**
     * Splits on newlines and skips blank lines. The first line always opens a term, a line
     * starting with "+ " extends the current item, and any other line starts a new item of the
     * opposite type. Null input yields an empty list.
     */
    private static List<DefinitionListItem> parseItems(String rawText) {
        List<DefinitionListItem> list = new ArrayList<>();

        // parse the lines into terms and descriptions
        if (rawText != null) {
            DefinitionListItem item = null;

            for (String line : rawText.split("\n")) {
                if (StringUtils.isBlank(line)) continue;

                if (item == null) {
                    item = new DefinitionListItem(StyleType.DEFINITION_LIST_TERM, line);
                    list.add(item);
                } else if (line.startsWith("+ ")) {
                    item.addLine(line);
                } else {
                    item = new DefinitionListItem(item, line);
                    list.add(item);
                }
            }
        }

        return list;
    }
}
