/*
 * Renders an inline "see also" panel for a chapter element whose content is a JSON array of
 * references, each with a type and an id. Each reference is resolved into a DocumentLink for an
 * element, a chapter or part, a web page, a library or a book. It is then written as a new-tab
 * link with an icon, a title and an optional description. References that no longer resolve are
 * skipped. Parsing and resolving are public static methods, usable without an instance.
 */
package com.zensario.book.html;

import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ExportType;
import com.zensario.book.page.WebPage;
import com.zensario.html.component.UIComponent;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.json.JsonValue;
import com.zensario.library.Library;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UIInlineSeeAlso extends UIComponent<UIInlineSeeAlso> {

    private final ChapterElement element;
    private final ExportType exportType;

    /**
     * A null element or blank content gives an empty list. Every array item must be a JSON object,
     * or the cast throws ClassCastException.
     */
    public static List<JsonObject> getSeeAlsoObjects(ChapterElement element) {
        List<JsonObject> objects = new ArrayList<>();

        String json = element == null ? null : element.getContent();

        if (StringUtils.isNotBlank(json)) {
            for (JsonValue value : new JsonParser(json).parseArray().getItems()) {
                objects.add((JsonObject) value);
            }
        }

        return objects;
    }

    /**
     * Returns null when the referenced item cannot be found. Any type not matched below, including
     * a missing type, is looked up as a book id.
     */
    public static DocumentLink resolveReference(JsonObject reference) {
        String type = reference.getString("type");
        String id = reference.getString("id");

        if ("element".equals(type)) {
            // Element links take their title from the element content run through
            // TextMode.REMOVE_A_MARK_CITE in MD mode, and carry no content, type or colour.
            ChapterElement element = ChapterElementHelper.findElementCached(id);

            if (element != null) {
                return new DocumentLink(id,
                        TextMode.REMOVE_A_MARK_CITE.get(element.getContent(), TextMode.MD));
            }
        } else if ("chapter".equals(type) || "part".equals(type)) {
            // Chapters and parts are found the same way and carry the chapter's subject, icon and
            // theme colour.
            Chapter chapter = Chapter.findById(id);

            if (chapter != null) {
                DocumentLink link = new DocumentLink(id, chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.MD));
                link.setContent(chapter.resolveSubject(TextMode.MD));
                link.setType(chapter.getIcon());
                link.setColor(chapter.getConfigString("theme_color", null));

                return link;
            }
        } else if ("page".equals(type)) {
            WebPage page = WebPage.findById(id);

            if (page != null) {
                // Web page links carry only the page name.
                return new DocumentLink(id, page.getName());
            }
        } else if ("library".equals(type)) {
            Library library = Library.findById(id);

            if (library != null) {
                DocumentLink link = new DocumentLink(id, library.getName());
                link.setType(library.getConfigString("icon", null));
                link.setColor(library.getConfigString("theme_color", null));

                return link;
            }
        } else {
            Book book = BookUtils.findBookById(id);

            if (book != null) {
                DocumentLink link = new DocumentLink(id, book.formatTitle(TextMode.PLAIN_TITLE, TextMode.MD));

                // Blog books leave out the subject, so no description paragraph is rendered for
                // them.
                if (!book.isBlog()) {
                    link.setContent(book.getSubject());
                }

                link.setType(book.getConfigString("icon", null));
                link.setColor(book.getConfigString("theme_color", null));

                return link;
            }
        }

        return null;
    }

    public UIInlineSeeAlso(ChapterElement element) {
        this(element, ExportType.WEB);
    }

    public UIInlineSeeAlso(ChapterElement element, ExportType exportType) {
        this.element = element;
        this.exportType = exportType;
    }

    @Override
    public final void renderTo(XmlWriter html) {
        // The element's id becomes the panel's id. The element therefore must not be null here,
        // although getSeeAlsoObjects accepts null.
        html.openTag("div", "id", element.getId(), "class", "inline-see-also-panel");

        for (JsonObject reference : getSeeAlsoObjects(element)) {
            String type = reference.getString("type");
            String id = reference.getString("id");
            // References are resolved again each time the panel is rendered, so each render
            // reflects current titles and deletions.
            DocumentLink link = resolveReference(reference);

            if (link == null) {
                continue;
            }

            // The title attribute gets the title with tags removed, while the visible span gets
            // the title text as it is.
            html.openTag("a", "href", link.getUrl(),
                            "data-id", id, "data-type", type,
                            "title", TextMode.REMOVE_TAG.get(link.getTitle()),
                            "target", "_blank")
                    .openTag("ui-icon", "style", link.getColorStyle())
                    .appendText(link.getType())
                    .openTag("/ui-icon");
            html.openTag("div");
            html.openTag("span")
                    .appendText(link.getTitle())
                    .openTag("/span");

            // The description paragraph is written only when the link has non-blank content.
            if (StringUtils.isNotBlank(link.getContent())) {
                html.openTag("p")
                        .appendText(link.getContent())
                        .openTag("/p");
            }

            html.openTag("/div");

            // The outward-arrow icon is left out only for EDIT export.
            if (exportType != ExportType.EDIT) {
                html.openTag("ui-icon")
                        .appendText("arrow_outward")
                        .openTag("/ui-icon");
            }

            html.openTag("/a");
        }

        html.openTag("/div");
    }
}
