/*
 * Renders the footnotes held by the current NumberingContext, either as a JSON array or as an HTML
 * ordered list. In nested mode the list gets table classes and no back links. Otherwise it is
 * preceded by a horizontal rule, and each entry ends with a link to its in-text marker anchor.
 * Only the current context is read, so the output reflects whatever footnotes that context holds
 * at the time of the call.
 */
package com.zensario.book.html;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.html.WebComponent;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Footnote;
import com.zensario.json.JsonArray;
import com.zensario.theme.numbering.NumberingContext;

import java.util.List;

public class FootnotePanel extends WebComponent {

    private final ExportType exportType;
    private final boolean hideNonMatching;
    private String panelPrefix;

    /**
     * Both public constructors leave hideNonMatching false; only the private constructor takes it
     * as a parameter.
     */
    public FootnotePanel() {
        this(false, null);
    }

    public FootnotePanel(ExportType exportType) {
        this(false, exportType);
    }

    private FootnotePanel(boolean hideNonMatching, ExportType exportType) {
        this.hideNonMatching = hideNonMatching;
        this.exportType = exportType;
    }

    /**
     * Returns null rather than an empty array when the context has no entries.
     */
    public static JsonArray toJson() {
        NumberingContext numbering = NumberingContext.currentContext();

        if (!numbering.hasEntries()) {
            return null;
        }

        JsonArray array = new JsonArray();

        for (Footnote footnote : numbering.getActiveEntries()) {
            array.addValue(footnote.toJson());
        }

        return array;
    }

    @Override
    public String getText() {
        NumberingContext numbering = NumberingContext.currentContext();

        if (!numbering.hasEntries()) {
            return "";
        }

        List<Footnote> entries = numbering.getActiveEntries();
        boolean nestedMode = numbering.isNestedMode();

        boolean firstOne = true;
        XmlWriter html = new XmlWriter();

        for (Footnote footnote : entries) {
            String content = footnote.getContent();

            // With hideNonMatching, only footnotes whose content contains the exact find-highlight
            // span are kept.
            if (hideNonMatching && !content.contains("<span class=\"find\">")) {
                continue;
            }

            // The list is opened at the first footnote that is kept. If every footnote is filtered
            // out, the output stays empty, and the closing tag at the end is skipped through the
            // same flag.
            if (firstOne) {
                firstOne = false;

                if (nestedMode) {
                    html.openTag("ol", "class", "footnotes table_footnotes");
                } else {
                    html.openTag("hr", "class", "footnote");
                    html.openTag("ol", "class", "footnotes");
                }
            }

            // For example, footnote id 7 gives the item id footnote_item_7.
            String id = "footnote_item_" + footnote.getId();

            if (hideNonMatching) {
                id = panelPrefix + "-" + id;
            }

            // With hideNonMatching the id is written as data-id instead of id. For EPUB export,
            // the data-element-id value is null instead of the footnote's element id.
            html.openTag("li", hideNonMatching ? "data-id" : "id", id,
                            "data-footnote-id", footnote.getId(), "class", "footnote_item",
                            "data-element-id", exportType == ExportType.EPUB ? null : footnote.getElementId())
                    .appendText(content);

            // Outside nested mode each item ends with a link whose href is "#footnote_" plus the
            // footnote id, e.g. #footnote_7.
            if (!nestedMode) {
                html.openTag("a", "href", "#footnote_" + footnote.getId(), "class", "to_content")
                        .appendText(I18n.translate("label.to_content"))
                        .openTag("/a");
            }

            html.openTag("/li");
        }

        if (!firstOne) {
            html.openTag("/ol");
        }

        return html.toString();
    }
}
