/*
 * Converts one Word table element into an HTML table string, with an empty caption element that a
 * later caption paragraph can fill. Rows and cells are taken from the direct children of the table
 * and of each row. The first row becomes a header only when the table has at least two rows and
 * that row has no merged cells. Vertical merges become rowspan on the starting cell and drop the
 * continuation cells, and horizontal ones become colspan. Cell text comes from the
 * WordContentParser, with list markers from the DocxImporter.
 */
package com.zensario.book.imports.word;

import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class TableConverter {

    /**
     * May be null; cell paragraphs then get no list marker.
     */
    private final DocxImporter listMarkers;
    private final WordContentParser paragraphText;

    TableConverter(DocxImporter listMarkers, WordContentParser paragraphText) {
        this.listMarkers = listMarkers;
        this.paragraphText = paragraphText;
    }

    final String toHtmlTable(Element tbl) {
        StringBuilder builder = new StringBuilder();
        // The empty caption goes first, before any rows, so a caption can be inserted later by
        // replacing it.
        builder.append("<table><caption></caption>");

        List<Element> allRows = new ArrayList<>();
        NodeList children = tbl.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Every direct child is cast to Element, so the table node must hold only element
            // children; only w:tr children are kept.
            Element el = (Element) children.item(i);
            if (el.getTagName().equals("w:tr")) {
                allRows.add(el);
            }
        }

        // handle headers
        boolean hasHeaders = false;
        int rowNum = 0;
        // A single-row table never gets a header, so its only row stays in the body.
        if (allRows.size() >= 2) {
            hasHeaders = true;

            for (Element cell : getCells(allRows.get(rowNum))) {
                // check for vertical spans
                NodeList vSpans = cell.getElementsByTagName("w:vMerge");
                if (vSpans.getLength() > 0) {
                    // A cell starting a vertical merge keeps the header off only if the merge
                    // really covers more than one row; a continuation cell (vMerge without
                    // 'restart') always does.
                    if ("restart".equals(AppUtils.pageHelper.getAttribute(vSpans.item(0), "w:val"))) {
                        int span = countVerticalSpan((Element) cell.getParentNode(),
                                getCells(allRows.get(rowNum)).indexOf(cell));
                        if (span > 1) {
                            // rowspan
                            hasHeaders = false;
                            break;
                        }
                    } else {
                        hasHeaders = false;
                        break;
                    }
                }

                // Any cell spanning more than one column also keeps the first row in the body.
                if (getColumnSpan(cell) > 1) {
                    // colspan
                    hasHeaders = false;
                    break;
                }
            }
            if (hasHeaders) {
                builder.append("<thead>");
                appendRow(builder, allRows.get(rowNum), true);
                builder.append("</thead>");
                ++rowNum;
            }
        }

        builder.append("<tbody>");
        // Starts at 1 when a header row was written, otherwise at 0.
        for (int i = rowNum; i < allRows.size(); i++) {
            appendRow(builder, allRows.get(i), false);
        }
        builder.append("</tbody></table>");
        return builder.toString();
    }

    private void appendRow(StringBuilder target, Element tr, boolean isHeader) {
        target.append("<tr>");
        List<Element> cells = getCells(tr);
        for (int i = 0; i < cells.size(); i++) {
            Element cell = cells.get(i);
            appendCell(target, cell, i, isHeader);
        }
        target.append("</tr>");
    }

    private static List<Element> getCells(Element tr) {
        List<Element> result = new ArrayList<>();
        NodeList children = tr.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Element cell = (Element) children.item(i);
            if (cell.getTagName().equals("w:tc")) {
                result.add(cell);
            }
        }
        return result;
    }

    private void appendCell(StringBuilder target, Element tc, int cellIndex, boolean isHeader) {
        // Zero means no vertical merge; both 0 and 1 leave out the rowspan attribute.
        int rowSpan = 0;
        NodeList vSpans = tc.getElementsByTagName("w:vMerge");
        if (vSpans.getLength() > 0) {
            // check for vertical spans
            if ("restart".equals(AppUtils.pageHelper.getAttribute(vSpans.item(0), "w:val"))) {
                // For example, a start cell followed by two continuation cells gives 3, written as
                // rowspan="3".
                rowSpan = countVerticalSpan((Element) tc.getParentNode(), cellIndex);
            } else {
                // ignore cell (it's part of a span)
                return;
            }
        }
        int colSpan = getColumnSpan(tc);

        // build table cell
        target.append(isHeader ? "<th" : "<td");

        if (rowSpan > 1) {
            target.append(" rowspan=\"").append(rowSpan).append("\"");
        }
        if (colSpan > 1) {
            target.append(" colspan=\"").append(colSpan).append("\"");
        }
        // Cell content is wrapped in a div.
        target.append("><div>");

        appendCellParagraphs(target, tc);

        if (isHeader) {
            target.append("</div></th>");
        } else {
            target.append("</div></td>");
        }
    }

    private void appendCellParagraphs(StringBuilder target, Element tc) {
        NodeList paragraphs = tc.getElementsByTagName("w:p");
        // Paragraphs are found at any depth in the cell and joined by newlines. A '*' or '#' list
        // prefix is written before the text with a space, e.g. '# Step one', and any other prefix
        // is dropped.
        for (int i = 0, paragraphsLength = paragraphs.getLength(); i < paragraphsLength; i++) {
            if (i > 0) {
                target.append("\n");  // newline between blocks
            }
            Element p = (Element) paragraphs.item(i);
            String listPrefix;
            if (listMarkers != null && (listPrefix = listMarkers.listPrefix(p)) != null) {
                if (listPrefix.startsWith("*") || listPrefix.startsWith("#")) {
                    target.append(listPrefix).append(" ");
                }
            }
            target.append(paragraphText.extractText(p));
        }
    }

    /**
     * Walks the following sibling rows and counts those whose cell at cellIndex continues the
     * merge. It stops at a row with no such cell, a cell without vMerge, or a new 'restart', and
     * the result is at least 1.
     */
    private int countVerticalSpan(Element tr, int cellIndex) {
        int rowSpan = 1;
        Element sibling = tr;
        while ((sibling = (Element) sibling.getNextSibling()) != null) {
            Element nextCell = findCellAt(sibling, cellIndex);
            if (nextCell == null) {
                break;
            }
            NodeList vSpans = nextCell.getElementsByTagName("w:vMerge");
            if (vSpans.getLength() <= 0
                    || "restart".equals(AppUtils.pageHelper.getAttribute(vSpans.item(0), "w:val"))) {
                break;
            }
            rowSpan++;
        }
        return rowSpan;
    }

    /**
     * Returns the first cell when cellIndex is 0, and null for a row with no cells. Otherwise it
     * adds one plus any extra grid span per cell to a running column count and picks a cell as the
     * comment below describes.
     */
    private Element findCellAt(Element tr, int cellIndex) {
        Element result = null;
        List<Element> cells = getCells(tr);
        if (cells.isEmpty()) {
            return null;
        }
        if (cellIndex == 0) {
            result = cells.get(0);

        } else {
            int column = 0;
            for (int i = 0; i < cells.size(); i++) {
                ++column;
                Element cell = cells.get(i);
                int colSpan = AppUtils.pageHelper.getIntAttribute(cell.getElementsByTagName("w:gridSpan"), "w:val");
                if (colSpan > 1) {
                    column += colSpan - 1;
                }
                if (column == cellIndex && i + 1 < cells.size()) {
                    // Takes the cell after the one ending at that column; if the last cell
                    // matches, no cell is taken.
                    result = cells.get(i + 1);
                }
            }
        }
        return result;
    }

    /**
     * Reads the w:val of the cell's w:gridSpan through the page helper; callers treat values above
     * 1 as a column span.
     */
    private static int getColumnSpan(Element tc) {
        return AppUtils.pageHelper.getIntAttribute(tc.getElementsByTagName("w:gridSpan"), "w:val");
    }

}
