package com.zensario.book.domain;

import com.zensario.json.JsonObject;

/**
 * A footnote collected while rendering: its sequence id (used in the anchors "footnote_&lt;id&gt;"
 * and "footnote_item_&lt;id&gt;"), the label shown in the text ("1", "2" or "a", "b" when nested), the
 * element it comes from and its html content.
 */
public final class Footnote {

    private final int id;

    private final String elementId;

    private final String content;

    private final String text;

    /**
     * No checks are made; every argument is kept as given, null included.
     */
    public Footnote(int id, String elementId, String content, String text) {
        this.id = id;
        this.elementId = elementId;
        this.content = content;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    /**
     * The label shown in the text.
     */
    public String getText() {
        return text;
    }

    public String getElementId() {
        return elementId;
    }

    public String getContent() {
        return content;
    }

    /**
     * The keys match the getter names; id is written as a number and the other three as strings.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.putInt("id", id);
        json.putString("text", text);
        json.putString("elementId", elementId);
        json.putString("content", content);
        return json;
    }
}
