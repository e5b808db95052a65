/*
 * Stored related-document entry. Depending on its type, the link holds an external URL, a book,
 * chapter or element reference id, or a task id. A GROUP entry has no href, and entries point to a
 * parent through R_PARENT_ID. toJson resolves the link into a display name and href. It returns
 * null when a referenced element or task cannot be found. In WEB mode it puts the raw link in id
 * for BOOK entries and drops id for all other types.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Task;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 関連ドキュメント。
 *
 * 関連するリンク URL/タイトルまたはブック ID/タイトル
 *
 *
 */
public class SeeAlso extends Model {

    private static final long serialVersionUID = 1265638720826590952L;

    /** 種類 */
    private SeeAlsoType type;

    /** タイトル */
    private String title;

    /** リンク先URLまたはブック参照ID */
    private String link;

    public static SeeAlso findById(String id) {

        return ModelQueries.findById(SeeAlso.class, id);
    }

    public SeeAlsoType getType() {
        return type;
    }

    public final void setType(SeeAlsoType type) {
        this.type = type;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setLink(String link) {
        this.link = link;
    }

    public String getParentId() {
        return getStringAttribute("R_PARENT_ID");
    }

    public boolean isGroup() {
        return this.type == SeeAlsoType.GROUP;
    }

    @Override
    public JsonObject toJson(JsonMode jsonMode) {

        String name = this.title;
        // The link is converted with TextMode.HTML before use, both as a lookup id and as the
        // href.
        String href = TextMode.HTML.get(this.link);

        // A BOOK link is tried first as a book id, then as a chapter id, then as an element id.
        // The first hit replaces the stored title with the resolved one.
        if (this.type == SeeAlsoType.BOOK) {

            final Book book = BookUtils.findBookById(href);

            if (book != null) {

                name = book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD);

            } else {

                final Chapter chapter = Chapter.findById(href);

                if (chapter != null) {

                    name = chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD);
                } else {

                    // Element ?
                    final ChapterElement element = ChapterElementHelper.findElementCached(href);

                    if (element == null) {
                        return null;
                    }

                    final String label = ChapterElementHelper.getElementText(element);

                    // a mark removed
                    name = TextMode.REMOVE_A_MARK_CITE.get(label);

                    // When converting the element text yields null, a fixed placeholder caption is
                    // used instead.
                    if (name == null) {
                        name = "MISSING_CAPTION";
                    }
                }
            }

            // Books, chapters and elements all share the same viewer path prefix.
            href = StringUtils.join("/r/viewer/book/", href);
        } else if (this.type == SeeAlsoType.TASK) {

            final Task task = ModelQueries.findById(Task.class, href);

            if (task == null) {
                return null;
            }

            name = task.getTitle();
            // Example: task "t1" in channel "c9" gives "/r/forum/most_recent/c9/t1".
            href = "/r/forum/most_recent/" + task.getAttribute("R_CHANNEL_ID") + "/" + href;
        }
        final JsonObject json = new JsonObject();

        json.putString("id", getId());
        json.putEnum("type", this.type);
        json.putString("name", name);
        json.putString("parentId", getParentId());

        if (this.type != SeeAlsoType.GROUP) { // group
            json.putString("href", href);
        }

        // WEB画面は書籍ID
        if (jsonMode == JsonMode.WEB) {

            // For BOOK entries the id becomes the raw stored link, not the HTML-converted href.
            if (this.type == SeeAlsoType.BOOK) {

                json.putString("id", this.link);
            } else {

                json.remove("id");
            }
        }
        return json;
    }
}
