/*
 * Serves and stores a writer's editor settings, kept as one JSON object in a user preference. get
 * returns fixed option lists with translated labels (element types, code languages and table
 * layouts), plus the stored settings with defaults filled in for missing keys. save changes a
 * single key of that same object and writes the whole object back.
 */
package com.zensario.editor.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.domain.UserPreference;
import com.zensario.base.domain.UserPreferenceType;
import com.zensario.base.tool.code.Language;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class EditorUserSettingController extends BaseController {

    @AccessControl2(roles = {Role.WRITER})
    public JsonObject get() {
        // The value fields are the identifiers the stored settings use; only the name fields are
        // translated.
        return JsonConverter.buildObject((jb) -> {
            jb.putArray("elementTypes", (ja) -> {
                ja.addObject((jb2) -> {
                    jb2.putString("name", I18n.translate("label.normal"));
                    jb2.putString("value", "normal");
                });
                ja.addObject((jb2) -> {
                    jb2.putString("name", I18n.translate("label.markdown"));
                    jb2.putString("value", "markdown");
                });
            });

            jb.putArray("codeLanguages", (ja) -> {
                for (Language language : Language.values()) {
                    ja.addValue(language.toJson());
                }
            });

            jb.putArray("tableLayouts", (ja) -> {
                ja.addObject((jb2) -> {
                    jb2.putString("name", I18n.translate("label.auto"));
                    jb2.putString("value", "auto");
                });
                ja.addObject((jb2) -> {
                    jb2.putString("name", I18n.translate("label.fixed"));
                    jb2.putString("value", "fixed");
                });
            });

            UserPreference pref = new UserPreference(UserPreferenceType.EDITOR_USER_SETTING);
            JsonObject parameter = pref.toJsonObject();
            // Missing keys get defaults: the normal element type, a table layout from the
            // TABLE_LAYOUT_FIXED preference, and the CODE_NUMBERING preference.
            if (!parameter.hasKey("defaultElementType")) {
                parameter.putString("defaultElementType", "normal");
            }

            if (!parameter.hasKey("tableLayout")) {
                // A true TABLE_LAYOUT_FIXED gives "fixed", otherwise "auto", matching the values
                // offered in tableLayouts.
                parameter.putString("tableLayout", (Preference.TABLE_LAYOUT_FIXED.getBoolean()) ? "fixed" : "auto");
            }

            if (!parameter.hasKey("codeNumbering")) {
                parameter.putBoolean("codeNumbering", Preference.CODE_NUMBERING.getBoolean());
            }
            jb.putValue("parameter", parameter);
        });
    }

    /**
     * Updates one setting: id names the key, and codeNumbering stores value as a boolean while
     * other keys store it as a string. A blank value removes the key so get falls back to its
     * default; for example, id "tableLayout" with value "" makes get report the preference-based
     * layout again.
     */
    @Transactional
    @AccessControl2(roles = {Role.WRITER})
    public void save(User user, JsonObject parameter) {
        UserPreference pref = new UserPreference(UserPreferenceType.EDITOR_USER_SETTING);
        JsonObject jo = pref.toJsonObject();

        String key = parameter.getRequiredString("id");
        if ("codeNumbering".equals(key)) {
            jo.putBoolean(key, parameter.isTrue("value"));
        } else {
            String value = parameter.getString("value");
            if (StringUtils.isBlank(value)) {
                jo.remove(key);
            } else {
                jo.putString(key, value);
            }
        }
        // The rendered JSON replaces the stored preference value as a whole.
        pref.setValue(jo.render());
    }
}
