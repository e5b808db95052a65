/*
 * Builds the favorites JSON by loading one of two favorite lists and resolving each favorite to
 * its book. A favorite that points at a chapter or a visual page reaches its book through that
 * model. Favorites are grouped into one BookFavoriteGroup per book id, and each group's JSON
 * becomes one array entry. A favorite whose book cannot be found is deleted when it is met, so
 * each build also removes such entries.
 */
package com.zensario.book.html;

import com.zensario.app.domain.Favorite;
import com.zensario.base.domain.FavoriteType;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;
import com.zensario.visual.domain.VisualPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FavoriteJsonBuilder {

    private final boolean starredOnly;

    private final JsonMode viewMode;
    private List<Favorite> favorites;

    public FavoriteJsonBuilder(boolean starredOnly, String mode) {
        this.starredOnly = starredOnly;
        // Only the exact string "view" selects VIEW; null or any other string gives SIMPLE.
        this.viewMode = "view".equals(mode) ? JsonMode.VIEW : JsonMode.SIMPLE;
    }

    public final JsonArray build() {
        // starredOnly loads the not-opened favorites; otherwise the opened ones are loaded.
        this.favorites = starredOnly ? Favorite.getNotOpened() : Favorite.getOpened();

        JsonArray array = new JsonArray();
        Map<String, BookFavoriteGroup> map = new HashMap<>();

        for (Favorite favorite : favorites) {
            Book book = null;
            Chapter chapter = null;
            VisualPage visualPage = null;

            FavoriteType type = favorite.getType();
            String subjectId = favorite.getSubject();

            if (type == FavoriteType.BOOK) {
                book = BookUtils.findBookById(subjectId);
            } else if (type == FavoriteType.VISUAL_PAGE) {
                visualPage = ModelQueries.findById(VisualPage.class, subjectId);

                if (visualPage != null) {
                    book = visualPage.getBook();
                }
            } else {
                // Any other favorite type is tried as a chapter id, and only when the book app is
                // present. If no chapter is found, the same id is tried as a book id.
                if (AppUtils.hasBookApp()) {
                    chapter = ModelQueries.findById(Chapter.class, subjectId);
                }

                if (chapter != null) {
                    book = chapter.getBook();
                } else {
                    book = BookUtils.findBookById(subjectId);
                }
            }

            // Deletes the favorite from storage during the loop, so later builds no longer see it.
            if (book == null) {
                favorite.delete();
                continue;
            }

            BookFavoriteGroup group = map.get(book.getId());

            if (group == null) {
                group = new BookFavoriteGroup(book);
                map.put(book.getId(), group);
            }

            // A plain book favorite is added as an item only when the book is visual; for any
            // other book it only makes sure the group exists.
            if (chapter != null) {
                group.addItem(chapter);
            } else if (visualPage != null) {
                group.addItem(visualPage);
            } else if (book.isVisual()) {
                group.addItem(book);
            }
        }

        // Groups come out in HashMap iteration order, which is unspecified, so the order of books
        // in the array is not fixed.
        for (BookFavoriteGroup group : new ArrayList<>(map.values())) {
            array.addValue(group.toJson(viewMode));
        }

        return array;
    }
}
