/*
 * Creates and edits table elements in a chapter from the editor's posted HTML, running the
 * "content" field through one conversion pipeline in convertTableContent for both paths. An insert
 * builds a new TABLE element, styles it, records it between the given neighbour ids and adds it to
 * the create command. An update overwrites the content and caption flag, saves, and adds the
 * element as a redo entry.
 */
package com.zensario.editor.controller;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.InlineImageImporter;
import com.zensario.book.editor.BacktickHtmlConverter;
import com.zensario.book.editor.history.CreateCommand;
import com.zensario.book.editor.history.MultiUpdateCommand;
import com.zensario.book.editor.table.TableHtmlConverter;
import com.zensario.editor.support.CodeTableStyler;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleType;

public class EditorTableController extends EditorBaseController {

    @Override
    protected final ChapterElement insertBetween(CreateCommand command, Chapter chapter, String previousId,
                                                 String nextId, JsonObject request, StringBuilder html) {
        ChapterElement table = new ChapterElement();
        table.setStyleType(StyleType.TABLE);
        table.setContent(convertTableContent(request));
        table.setChapter(chapter);
        // On insert the omit_caption config is only set when requested, so a new table otherwise
        // has no such config.
        if (request.isTrue("omitTableCaption")) {
            table.setConfig(new Object[]{"omit_caption", Boolean.TRUE});
        }

        CodeTableStyler styler = new CodeTableStyler();
        styler.applyStyles(table);
        // Styling is applied before the change is recorded, so the recorded element already
        // carries its styles.
        table.recordChange(previousId, nextId, false);
        command.addElement(table);

        return table;
    }

    @Override
    protected final ChapterElement updateElement(MultiUpdateCommand command, ChapterElement table,
                                                 JsonObject request, StringBuilder html) {
        table.setContent(convertTableContent(request));
        // Unlike insert, update always writes omit_caption, and sets it to null when the flag is
        // off so that unchecking the option removes it.
        if (request.isTrue("omitTableCaption")) {
            table.setConfig(new Object[]{"omit_caption", Boolean.TRUE});
        } else {
            table.setConfig(new Object[]{"omit_caption", null});
        }
        table.save();
        command.addRedoElement(table);

        return table;
    }

    /**
     * First embedded data URIs are turned into imported images. Then empty "<tr></tr>" rows are
     * dropped and "<div><br></div>" becomes "<br><br>". After that backtick markup is turned into
     * HTML, and finally the result is rendered as table HTML. The null check guards only the two
     * string replacements.
     */
    private static String convertTableContent(JsonObject request) {
        String html = request.getString("content");
        html = new InlineImageImporter().convertDataUris(html);
        if (html != null) {
            html = html.replace("<tr></tr>", "");
            html = html.replace("<div><br></div>", "<br><br>");
        }
        html = new BacktickHtmlConverter(html).toHtml();
        return new TableHtmlConverter().render(html);
    }
}
