/*
 * Strategy used by BookElementSelector. accepts filters chapter elements, render writes HTML for
 * an accepted one, and toJson gives its JSON entries, which are empty unless a subclass overrides
 * it.
 */
package com.zensario.book.html;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;

public abstract class ElementRenderer {

    public abstract boolean accepts(ChapterElement element);

    public abstract void render(ChapterElement element, XmlWriter html);

    public JsonArray toJson(ChapterElement element) {
        return new JsonArray();
    }
}
