/*
 * Renders a table element into PDF. The element's html is parsed into a Table, wrapped in a
 * TableLayout sized from the table_layout and table_layout_setting config values, and optionally
 * paired with a caption. The caption text is the table style's name, and it goes before or after
 * the layout depending on the caption side of the table's cached style.
 */
package com.zensario.book.domain.render;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.editor.table.HtmlEditorParser;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.table.Table;
import com.zensario.pdf.component.table.TableLayout;
import com.zensario.pdf.component.table.TableWidthSpec;
import com.zensario.pdf.component.text.Caption;
import com.zensario.pdf.component.text.CaptionType;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.PropertyType;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Table renderer: the element's content is the table's html, written inside the element's div.
 */
public final class TableElement extends BaseElement {

    public TableElement() {
        super("div");
    }

    /**
     * The table laid out from its html, with its caption on the side the table style names.
     */
    @Override
    public List<ContentComponent> createPdfComponents(Chapter chapter, Theme theme, StyleCache styleCache) {
        ChapterElement element = getElement();
        List<ContentComponent> components = new ArrayList<>();
        Table table = new HtmlEditorParser(element.getLanguage()).toPdfTable(element.getContent());
        // If parsing yields no table, an empty list is returned and no caption is made.
        if (table == null) {
            return components;
        }
        components.add(new TableLayout(table, new TableWidthSpec(element.getConfigString("table_layout", null),
                element.getConfigString("table_layout_setting", null))));

        String caption = table.getStyle().getName();
        // The caption is skipped when the style name is blank or the element sets omit_caption.
        if (StringUtils.isNotBlank(caption) && !element.getConfigBoolean("omit_caption", false)) {
            // In main chapters and appendices the theme's table caption CSS is put in front of the
            // caption text; in other chapters nothing is added.
            Caption label = new Caption(element.getId(), element.getConfigString("included", null),
                    (chapter.isMainChapter() || chapter.isAppendix() ? themeCss(theme, StyleType.TABLE_CAPTION) : "") + caption, CaptionType.TABLE);
            // Only the value "bottom" puts the caption after the layout; any other or missing
            // value inserts it at index 0, above the table.
            if ("bottom".equals(styleCache.getStyle(table.getName()).getStyle().getStringValue(PropertyType.CAPTION_SIDE))) {
                components.add(label);
            } else {
                components.add(0, label);
            }
        }
        return components;
    }
}
