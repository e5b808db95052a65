/*
 * Lifecycle states of an agent work. toJson pairs the raw name with a label translated by the
 * lowercased name, e.g. PAUSED uses label.paused.
 */
package com.zensario.harness;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;

public enum AgentWorkStatus {
  INIT,
  READY,
  REWORK_REQUESTED,
  BLOCKED,
  RUNNING,
  REVIEW_REQUESTED,
  COMPLETED,
  FAILED,
  PAUSED;

  public final JsonObject toJson() {
    JsonObject json = new JsonObject();
    json.putString("name", I18n.translate("label." + this.toString().toLowerCase()));
    json.putString("value", this.toString());
    return json;
  }
}
