/*
 * Returns the inline "see also" entries of a chapter element as JSON, keeping only those whose
 * reference resolves to a document link.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.BaseController;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.html.DocumentLink;
import com.zensario.book.html.UIInlineSeeAlso;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;

public class InlineSeeAlsoController extends BaseController {

    public JsonArray get(String elementId) {
        return JsonConverter.buildArray((array) -> {
            ChapterElement element = ChapterElementHelper.findElementCached(elementId);

            for (JsonObject object : UIInlineSeeAlso.getSeeAlsoObjects(element)) {
                DocumentLink link = UIInlineSeeAlso.resolveReference(object);

                // An entry whose reference does not resolve is dropped; a resolved entry gets its
                // "name" set to the linked document's title before it is added.
                if (link != null) {
                    object.putString("name", link.getTitle());

                    array.addValue(object);
                }
            }
        });
    }
}
