/*
 * Turns a JSON array of layout items into PageLayoutItem objects through the JSON constructor, one
 * per element in array order.
 */
package com.zensario.book.domain.layout;

import com.zensario.json.JsonArray;

import java.util.ArrayList;
import java.util.List;

public final class PageLayoutItemParser {

    public static List<PageLayoutItem> parseItems(JsonArray items) {
        List<PageLayoutItem> layoutItems = new ArrayList<>();
        items.forEachObject((item) -> layoutItems.add(new PageLayoutItem(item)));
        return layoutItems;
    }

}
