/*
 * Lists the web viewer's three main layouts. Each layout gets its label from a translation key
 * built from its lowercase name, and all() builds a JSON array of label and value pairs.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonArray;

public enum WebViewerMainType {

  LIST,
  TILE,
  GRID;

  public final String getI18n() {
    // TILE looks up "label.tile".
    return I18n.translate("label." + this.toString().toLowerCase());
  }
  
  public static JsonArray all() {
    JsonArray arr = new JsonArray();
    for (WebViewerMainType style : WebViewerMainType.values()) {
      arr.addObject(obj -> {
        obj.putString("name", style.getI18n());
        obj.putString("value", style.name());
      });
    }
    return arr;
  }
}
