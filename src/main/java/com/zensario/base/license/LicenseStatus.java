/*
 * Outcome of License.checkStatus. Its label is translated from "label." plus the lowercased
 * constant name, e.g. "label.invalid_version", and its JSON holds the id and that label.
 */
package com.zensario.base.license;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;

public enum LicenseStatus {

    NORMALITY,
    TERMINATED_TRIAL,
    INVALID_SERVER_ID,
    INVALID_VERSION;

    public final String label() {
        return I18n.translate("label." + this.name().toLowerCase());
    }

    public final JsonObject toJson() {
        final JsonObject json = new JsonObject();
        json.putString("id", this.name());
        json.putString("name", this.label());
        return json;
    }
}
