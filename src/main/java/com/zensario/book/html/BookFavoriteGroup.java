/*
 * Collects the favorited models that belong to one book and turns them into one JSON node. The
 * node holds the book's type, id, title and link, plus an items array of its chapters and visual
 * pages in R_SORT order. In VIEW mode links point at the document viewer; in any other mode the
 * book points at the app route and chapters point at the editor. FavoriteJsonBuilder makes one
 * group per book, fills it through addItem, then calls toJson.
 */
package com.zensario.book.html;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.visual.domain.VisualPage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class BookFavoriteGroup {

    private final Book book;
    private final List<Model> items = new ArrayList<>();

    BookFavoriteGroup(Book book) {
        this.book = book;
    }

    public final JsonObject toJson(JsonMode viewMode) {
        // Sorts the list in place by the integer R_SORT attribute, so each call re-sorts the same
        // list and leaves it in that order.
        items.sort(Comparator.comparingInt(i -> i.getIntAttribute("R_SORT")));

        JsonObject object = new JsonObject();

        object.putEnum("type", book.getType());
        object.putString("id", book.getId());
        object.putString("title", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));

        // Only VIEW mode marks the book itself to open in a new tab.
        if (viewMode == JsonMode.VIEW) {
            object.putString("href", "/r/document/view/" + book.getId());
            object.putBoolean("openInNew", true);
        } else {
            object.putString("href", "/!#/r/book/view/" + book.getId());
        }

        // The items key is left out entirely when nothing was added, rather than written as an
        // empty array.
        if (!items.isEmpty()) {
            // Models that are neither chapters nor visual pages add no entry, even though they
            // were added to the list.
            object.putArray("items", array -> items.forEach(item -> {
                if (item instanceof Chapter) {
                    Chapter chapter = (Chapter) item;

                    array.addObject(children -> {
                        children.putString("id", chapter.getId());
                        children.putString("title", chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                        children.putBoolean("openInNew", true);

                        if (viewMode == JsonMode.VIEW) {
                            children.putString("href", "/r/document/view/" + chapter.getId());
                        } else {
                            children.putString("href", "/r/editor/edit/" + chapter.getId());
                        }
                    });
                } else if (item instanceof VisualPage) {
                    VisualPage page = (VisualPage) item;

                    array.addObject(children -> {
                        children.putString("id", page.getId());
                        children.putString("title", page.getTitleHtml());
                        // Visual pages link to the book's visual route with the page id as the
                        // fragment, e.g. book "b1" and page "p2" give /r/visual/b1#p2.
                        children.putString("href", "/r/visual/" + book.getId() + "#" + page.getId());
                        children.putBoolean("openInNew", true);
                    });
                }
            }));
        }

        return object;
    }

    /**
     * Items are not deduplicated, so adding the same model twice gives two entries.
     */
    final void addItem(Model model) {
        items.add(model);
    }
}
