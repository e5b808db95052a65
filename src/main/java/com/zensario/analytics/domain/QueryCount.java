/*
 * Holds a query string with a count that increment raises from zero; toJson emits both and passes
 * the query through TextMode.HTML.
 */
package com.zensario.analytics.domain;

import com.zensario.base.tool.text.TextMode;
import com.zensario.json.JsonObject;

final class QueryCount {

  private String query;
  private int count;


  QueryCount(String query) {
    this.query = query;
  }

  final void increment() {
    count++;
  }

  final JsonObject toJson() {
    JsonObject object = new JsonObject();
    object.putString("query", TextMode.HTML.get(query));
    object.putInt("count", count);
    return object;
  }
}
