/*
 * Kinds of agent work. toJson returns the constant name and the label translated by the key label.
 * plus the lowercased name.
 */
package com.zensario.harness;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;

public enum AgentWorkType {
  TASK,
  CHAPTER,
  INSTRUCTION;

  public final JsonObject toJson() {
    JsonObject json = new JsonObject();
    json.putString("name", I18n.translate("label." + this.toString().toLowerCase()));
    json.putString("value", this.toString());
    return json;
  }
}
