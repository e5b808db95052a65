/*
 * Builds an HTML table that lists a chapter's elements, each row with a checkbox, so a writer can
 * pick what to include elsewhere. The first row offers the whole chapter, and the rows after it
 * offer each element in order. A chapter that references other chapters gets only a message and no
 * table. The rows are rendered while the thread's NumberingContext is bound to this chapter, and
 * the finally block closes that context on every path that reaches the try.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.editor.controller.EditorAccessHandler;
import com.zensario.html.component.UIMessage;
import com.zensario.model.ModelQueries;
import com.zensario.theme.DefaultThemes;
import com.zensario.theme.numbering.NumberingContext;

public class IncludeElementController extends BaseController {

    @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class,
        accessTypes = { AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR,
            AccessControlType.BOOK_REVIEWER })
    public void getChapterPanel() {
        XmlWriter writer = new XmlWriter();
        // The chapter id comes from path segment 2 of the request.
        Chapter chapter = ModelQueries.findById(Chapter.class, pathSegment(2));

        // This check runs before the NumberingContext is fetched, so an early return leaves no
        // context to close.
        if (chapter.hasReference()) {
            writeHtml(new UIMessage(I18n.translate("label.cannot_include_chapter_which_reference_other_chapter")));
            return;
        }

        writer.openTag("table");

        NumberingContext numberingContext = NumberingContext.currentContext();
        try {
            // Themes and numbering are prepared before any row is rendered, because each
            // RendererFactory call below reads this context.
            DefaultThemes.createDefault();
            numberingContext.resetFromChapterTitle();
            numberingContext.setChapter(chapter);

            writer.openTag("tr", "class", "first_row");
            writer.openTag("th");
            writer.emptyTag("input", "id", "include_chapter", "type", "checkbox", "value", chapter.getId());
            writer.openTag("/th");
            writer.openTag("td").appendHtml(I18n.translate("label.include_chapter")).openTag("/td");
            writer.openTag("/tr");

            for (ChapterElement element : chapter.getElements()) {
                // Numbering is attributed to the element being rendered, so the context must be
                // updated before that element's renderer runs.
                numberingContext.setSourceName(element.getId());

                writer.openTag("tr");

                String headingLevel = null;
                if (element.isHeading()) {
                    // Only the "heading" prefix is stripped, so a type such as "heading2" yields
                    // data-level "2"; non-heading elements pass null.
                    headingLevel = element.getType().replace("heading", "");
                }

                writer.openTag("th");
                writer.emptyTag("input", "id", "include_" + element.getId(),
                    "type", "checkbox",
                    "value", element.getId(),
                    "data-level", headingLevel);
                writer.openTag("/th");

                writer.openTag("td");
                if (element.isObject()) {
                    writer.appendHtml(RendererFactory.create(element).toEditHtml());
                } else {
                    // Only ordered lists read the "renumbered" flag, which defaults to false;
                    // every other element counts as not renumbered.
                    boolean renumbered = element.isOrderedList()
                            ? element.getConfigBoolean("renumbered", false)
                            : false;

                    if (renumbered) {
                        // Only the first occurrence of "element" in the rendered HTML changes, so
                        // "class=\"element list\"" becomes "class=\"element renumbered list\"".
                        writer.appendHtml(RendererFactory.create(element).toEditHtml()
                            .replaceFirst("element", "element renumbered"));
                    } else {
                        writer.appendHtml(RendererFactory.create(element).toEditHtml());
                    }
                }
                writer.openTag("/td");

                writer.openTag("/tr");
            }

            writer.openTag("/table");

            writeText(writer);
        } finally {
            // The context is closed even when rendering throws, so a failed request does not leave
            // numbering state behind for later code.
            NumberingContext.closeContext();
        }
    }
}
