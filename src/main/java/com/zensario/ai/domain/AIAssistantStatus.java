/*
 * Two-state lifecycle of an assistant, with a translated label looked up under 'label.' plus the
 * lowercased constant (e.g. label.active), and a value/name JSON pair.
 */
package com.zensario.ai.domain;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;

public enum AIAssistantStatus {

    ACTIVE, INACTIVE;
    
    public final String getI18n() {
        return I18n.translate("label." + toString().toLowerCase());
    }
    
    public final JsonObject toJson() {
        final JsonObject json = new JsonObject();
        json.putString("value", toString());
        json.putString("name", getI18n());
        return json;
    }
    
}
