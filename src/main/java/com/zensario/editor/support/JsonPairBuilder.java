package com.zensario.editor.support;

import com.zensario.json.JsonObject;

/**
 * Collects values under keys, so a repeated key adds to its array instead of replacing it.
 */
public final class JsonPairBuilder
{
  private final JsonObject json;

  public JsonPairBuilder()
  {
    json = new JsonObject();
  }

  public final void put(final String key, final String value)
  {
    // put("a","x") then put("a","y") gives {"a":["x","y"]}.
    json.getOrCreateArray(key).addString(value);
  }

  public final JsonObject getJson()
  {
    // Returns the live object, so later put calls change what callers already hold.
    return json;
  }
}
