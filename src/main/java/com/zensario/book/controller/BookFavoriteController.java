/*
 * Returns the favorites list as a JSON array that FavoriteJsonBuilder builds from the starred-only
 * flag and view mode.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.BaseController;
import com.zensario.book.html.FavoriteJsonBuilder;
import com.zensario.json.JsonArray;

public class BookFavoriteController extends BaseController {

    public JsonArray get(boolean starredOnly, String viewMode) {
        return new FavoriteJsonBuilder(starredOnly, viewMode).build();
    }

}
