/*
 * Represents one stored link from a chapter element to a target chapter and optional target
 * element. The four endpoint IDs are kept as attributes and written out as JSON.
 */
package com.zensario.link;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;

public class Link extends Model {
    private static final long serialVersionUID = 1L;
    
    public Link() {
    }
    
    /**
     * Sets only the source chapter and element; LinkExtractor fills in the target attributes
     * later, once the fragment has been resolved.
     */
    public Link(Chapter fromChapter, ChapterElement fromElement) {
        setAttribute("R_FROM_CHAPTER", fromChapter.getId());
        setAttribute("R_FROM_ELEMENT", fromElement.getId());
    }
    
    @Override
    public JsonObject toJson(JsonMode mode) {
        // The mode argument does not change the output: all four endpoint attributes are always
        // written, whether or not the targets were set.
        JsonObject object = new JsonObject();
        object.putString("fromChapter", getStringAttribute("R_FROM_CHAPTER"));
        object.putString("fromElement", getStringAttribute("R_FROM_ELEMENT"));
        object.putString("toChapter", getStringAttribute("R_TO_CHAPTER"));
        object.putString("toElement", getStringAttribute("R_TO_ELEMENT"));
        
        return object;
    }
}
