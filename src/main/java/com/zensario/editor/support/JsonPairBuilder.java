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

  public final void add(final String key, final String value)
  {
    // add("a","x") then add("a","y") gives {"a":["x","y"]}.
    json.getOrCreateArray(key).addString(value);
  }

  public final JsonObject getJson()
  {
    // Returns the live object, so later add calls change what callers already hold.
    return json;
  }
}
