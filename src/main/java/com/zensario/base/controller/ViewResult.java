package com.zensario.base.controller;

import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;

/**
 * A named client view plus the data it shows; written as {"view": name, "data": data}.
 */
public final class ViewResult {

    private final String     name;
    private final JsonValue  data;

    public ViewResult(String name) {
        this(name, null);
    }

    public ViewResult(String name, JsonValue data) {
        this.name = name;
        this.data = data;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.putString("view", name);
        if (data != null) {
            json.putValue("data", data);
        }
        return json;
    }

    /**
     * The view as JSON text.
     */
    public String render() {
        return toJson().render();
    }

}
