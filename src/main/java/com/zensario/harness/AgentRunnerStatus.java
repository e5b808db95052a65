/*
 * Runner states. toJson pairs the translated label, looked up as "label." plus the lowercase name,
 * with the raw name.
 */
package com.zensario.harness;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;

public enum AgentRunnerStatus {

	ACTIVE, PAUSED, DISABLED;

	public final JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.putString("name", I18n.translate("label." + toString().toLowerCase()));
		json.putString("value", toString());
		return json;
	}
}
