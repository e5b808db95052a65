/*
 * Renders table HTML back into normalized HTML for web display. It builds a TableGrid in WEB mode
 * and compacts it. It then writes the table, a caption element that is always present, and each
 * section's rows through an XmlWriter. Each origin cell becomes one TH or TD carrying its spans,
 * classes and data attributes.
 */
package com.zensario.book.editor.table;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.InlineTagNormalizer;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Render table HTML into normalized HTML for web display.
 */
public final class TableHtmlConverter {

    /**
     * Render the table to HTML.
     *
     * @param html the table HTML.
     * @return the rendered HTML, or an empty string for blank input.
     */
    public final String render(String html) {
        if (StringUtils.isBlank(html)) {
            return "";
        }

        // Attribute names in camel case are lowered so the grid, which reads "colspan" and
        // "rowspan", sees the spans.
        html = html.replace("colSpan", "colspan");
        html = html.replace("rowSpan", "rowspan");

        // setup model
        TableGrid model = new TableGrid(html, ExportType.WEB);
        // Compacting drops rows and columns made only of spanned slots and shrinks spans to match,
        // so the output spans fit the reduced grid; e.g. if every cell in a row spans 3 rows, each
        // is cut by 2 to span 1.
        model.compact();

        XmlWriter builder = new XmlWriter();

        // open table
        builder.openTag("table", "class", model.getStyleClassName());

        // caption
        Caption caption = model.getCaption();
        // The caption element is written even when there is no caption, with line breaks in its
        // text turned into spaces.
        builder.openTag("caption");
        String captionText;
        if (caption != null && (captionText = caption.getText()) != null) {
            builder.appendText(captionText.replace("\n", " "));
        }
        builder.openTag("/caption");

        // rows
        List<TableSection> rowGroups = model.getSections();
        // Sections exist only for thead, tbody or tfoot elements found in the HTML; with none, a
        // single placeholder cell holding the message key is written.
        if (rowGroups.isEmpty()) {
            builder.openTag("tbody")
                    .openTag("tr")
                    .openTag("td")
                    .openTag("div")
                    .appendText("EMPTY_TABLE_UNSUPPORTED")
                    .openTag("/div")
                    .openTag("/td")
                    .openTag("/tr")
                    .openTag("/tbody");
        } else {
            for (TableSection rowGroup : rowGroups) {
                if (rowGroup != null) {

                    // open row group
                    builder.openTag(rowGroup.getName());

                    for (TableRow row : rowGroup.getRows()) {
                        builder.openTag("tr");

                        for (TableCell cell : row.getCells()) {
                            // The origin cell's colspan and rowspan already cover this slot.
                            if (cell instanceof SpannedCell) {
                                continue;
                            }
                            // open an empty TD here because:
                            // colspan/rowspan may be influenced by deleting spanned row/column,
                            // but the table still needs this spanned space.
                            if (cell == null) {
                                builder.openTag("td");
                                builder.openTag("div");
                                builder.openTag("/div");
                                builder.openTag("/td");
                                continue;
                            }

                            String name = cell.isHeader() ? "th" : "td";
                            // Spans of 1 are passed as null, so only spans above 1 carry a value.
                            String colSpan = cell.getColspan() == 1 ? null : Integer.toString(cell.getColspan());
                            String rowSpan = cell.getRowspan() == 1 ? null : Integer.toString(cell.getRowspan());

                            // open the TH/TD
                            builder.openTag(name, "class", cell.getCssClasses(), "colspan", colSpan, "rowspan", rowSpan, "data-key", cell.getDataKey(), "data-background-color", cell.getBackgroundColor());

                            // write content
                            builder.openTag("div");
                            // For code cells in WEB mode, plainText strips the code tags; the
                            // result is then normalized before it is written.
                            builder.appendText(new InlineTagNormalizer().normalize(cell.plainText()));
                            builder.openTag("/div");
                            builder.openTag("/" + name);
                        }
                        // close row
                        builder.openTag("/tr");
                    }

                    // close row group
                    builder.openTag("/" + rowGroup.getName());
                }
            }
        }

        // close table
        builder.openTag("/table");
        return builder.toString();
    }

}
