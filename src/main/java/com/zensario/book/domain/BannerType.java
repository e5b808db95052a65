/*
 * Lists the places a banner can appear (web viewer, login and app) and gives each combination of
 * them its own constant. getType folds a list of selected names into one constant. isWebViewer,
 * isLogin and isApp take that constant apart again, each returning true for every constant that
 * contains its place. getLabel and toJson give the translated label, comma-joined for
 * combinations, with the app place shown under the dashboard key.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonSerializable;

public enum BannerType implements JsonSerializable {
    NONE, WEB_VIEWER, LOGIN, APP, WEB_VIEWER_LOGIN_APP, WEB_VIEWER_LOGIN, WEB_VIEWER_APP, LOGIN_APP;

    public static BannerType getType(String[] types) {
        // A null array counts as empty. The result depends only on the count and, for two entries,
        // on their order, since the first entry decides. For example, [WEB_VIEWER, LOGIN] gives
        // WEB_VIEWER_LOGIN, [WEB_VIEWER, APP] gives WEB_VIEWER_APP, and any pair starting with
        // another name gives LOGIN_APP.
        int count = types == null ? 0 : types.length;
        // Three entries are taken as all three places without checking the names.
        if (count == 3) {
            return WEB_VIEWER_LOGIN_APP;
        } else if (count == 2) {
            String type1 = types[0];
            String type2 = types[1];
            if (type1.equals(BannerType.WEB_VIEWER.name())) {
                if (type2.equals(BannerType.LOGIN.name())) {
                    return WEB_VIEWER_LOGIN;
                } else {
                    return WEB_VIEWER_APP;
                }
            } else {
                return LOGIN_APP;
            }
        } else if (count == 1) {
            // A single name must match a constant exactly, or valueOf throws
            // IllegalArgumentException.
            return valueOf(types[0]);
        } else {
            // Zero entries, and also four or more, give NONE.
            return NONE;
        }
    }

    public final String getLabel() {
        String result = "";
        if (this == WEB_VIEWER) {
            result = I18n.translate("label.web_viewer");
        } else if (this == LOGIN) {
            result = I18n.translate("label.login");
        } else if (this == APP) {
            result = I18n.translate("label.dashboard");
        } else if (this == WEB_VIEWER_LOGIN_APP) {
            result = String.format("%s, %s, %s",
                    I18n.translate("label.web_viewer"),
                    I18n.translate("label.login"),
                    I18n.translate("label.dashboard"));
        } else if (this == WEB_VIEWER_LOGIN) {
            result = String.format("%s, %s",
                    I18n.translate("label.web_viewer"),
                    I18n.translate("label.login"));
        } else if (this == WEB_VIEWER_APP) {
            result = String.format("%s, %s",
                    I18n.translate("label.web_viewer"),
                    I18n.translate("label.dashboard"));
        } else if (this == LOGIN_APP) {
            result = String.format("%s, %s",
                    I18n.translate("label.login"),
                    I18n.translate("label.dashboard"));
        } else {
            result = I18n.translate("label.none");
        }
        return result;
    }

    public final boolean isWebViewer() {
        return this == BannerType.WEB_VIEWER
                || this == BannerType.WEB_VIEWER_APP
                || this == BannerType.WEB_VIEWER_LOGIN
                || this == BannerType.WEB_VIEWER_LOGIN_APP;
    }

    public final boolean isLogin() {
        return this == BannerType.LOGIN
                || this == BannerType.LOGIN_APP
                || this == BannerType.WEB_VIEWER_LOGIN
                || this == BannerType.WEB_VIEWER_LOGIN_APP;
    }

    public final boolean isApp() {
        return this == BannerType.APP
                || this == BannerType.LOGIN_APP
                || this == BannerType.WEB_VIEWER_APP
                || this == BannerType.WEB_VIEWER_LOGIN_APP;
    }

    @Override
    public final JsonObject toJson(JsonMode mode) {
        JsonObject json = new JsonObject();
        json.putString("name", getLabel());
        // value carries the constant name so it can be passed back to valueOf or getType.
        json.putString("value", name());
        return json;
    }
}
