/*
 * Collects a command's result as JSON key/value pairs plus HTML fragments joined in the order
 * appended. toJson copies the payload into a new object and adds an "html" key, which is null when
 * nothing was appended.
 */
package com.zensario.book.editor.history;

import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;

/**
 * A command response holds the results of command execution: a JSON payload
 * and optional HTML fragments.
 */
public final class CommandResponse {
  private final JsonObject payload = new JsonObject();

  private StringBuilder html;

  public CommandResponse() {
  }

  /**
   * The code names the outcome, such as "conflict_happened" for a conflict.
   */
  public CommandResponse(String code) {
    putString("code", code);
  }

  public final void putString(String key, String value) {
    payload.putString(key, value);
  }

  public final void putValue(String key, JsonValue value) {
    payload.putValue(key, value);
  }

  public final void appendHtml(String fragment) {
    if (html == null) {
      html = new StringBuilder();
    }
    html.append(fragment);
  }

  public final JsonObject toJson() {
    JsonObject json = new JsonObject();
    json.putAll(payload);
    json.putString("html", html == null ? null : html.toString());
    return json;
  }
}
