/*
 * Builds the editor's keyboard shortcut help for the requesting client. load fills two arrays,
 * general and editor. Each entry pairs the shortcut as displayed for the client's OS with a
 * translated description. The description key comes from the shortcut text, lowercased with plus
 * signs turned into underscores, and a few shortcuts are mapped to other keys.
 */
package com.zensario.editor.controller;

import com.zensario.base.controller.BaseController;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.web.WebUtils;
import com.zensario.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class EditorHelpController extends BaseController {

    public JsonObject load(HttpServletRequest request) {
        String osName = WebUtils.getClientOs(request);
        // Mac and Linux change how shortcuts are displayed; any other OS value keeps the Ctrl
        // labels as written.
        boolean isLinux = "linux".equals(osName);
        boolean isMac = "mac".equals(osName);
        List<String> shortcuts = new ArrayList<>();

        shortcuts.add("Return");
        shortcuts.add("Ctrl+D");
        shortcuts.add("Ctrl+A");
        shortcuts.add("Ctrl+I");
        shortcuts.add("Ctrl+Alt+I");
        shortcuts.add("Ctrl+1");
        shortcuts.add("Ctrl+Alt+1");
        shortcuts.add("Ctrl+2");
        shortcuts.add("Ctrl+Alt+2");
        shortcuts.add("Ctrl+3");
        shortcuts.add("Ctrl+Alt+3");
        shortcuts.add("Ctrl+4");
        shortcuts.add("Ctrl+Alt+4");
        shortcuts.add("Ctrl+C");
        shortcuts.add("Ctrl+V");
        shortcuts.add("Ctrl+Z");
        shortcuts.add("Ctrl+Y");
        shortcuts.add("Ctrl+F");
        shortcuts.add("Up");
        shortcuts.add("Down");
        shortcuts.add("Left");
        shortcuts.add("Right");
        shortcuts.add("Tab");
        shortcuts.add("Shift+Tab");
        shortcuts.add("Esc");

        JsonObject data = new JsonObject();

        data.putArray("general", array -> {
            for (String shortcut : shortcuts) {
                String shownShortcut;
                String key = (shownShortcut = shortcut).toLowerCase().replaceAll("\\+", "_");

                // Each case changes either the displayed text or the key, never both. Ctrl+D keeps
                // the key ctrl_d but shows Delete, and Ctrl+1 shares the key ctrl_i with Ctrl+I.
                switch (shortcut) {
                    case "Ctrl+D":
                        shownShortcut = "Delete";
                        break;
                    case "Ctrl+1":
                        key = "ctrl_i";
                        break;
                    case "Ctrl+Alt+1":
                        key = "ctrl_alt_i";
                        break;
                    case "Ctrl+2":
                        key = "ctrl_add_2";
                        break;
                    case "Ctrl+3":
                        key = "ctrl_add_3";
                        break;
                    case "Ctrl+4":
                        key = "ctrl_add_4";
                        break;
                }

                if ("Return".equals(shownShortcut) && !isMac) {
                    shownShortcut = "Enter";
                } else if ("Ctrl+I".equals(shownShortcut) && isLinux) {
                    shownShortcut = "Alt+I";
                } else if (isMac) {
                    shownShortcut = shownShortcut.replace("Ctrl", "Command");
                }

                JsonObject obj = new JsonObject();

                obj.putString("shortcut", shownShortcut);
                // Literal commas replace the HTML entity &#44; in the translated text.
                obj.putString("description", I18n.translate("help.editor_shortcut_" + key).replace("&#44;", ","));

                array.addValue(obj);
            }
        });

        // The list is reused for the editor section; this relies on putArray having already run
        // the general lambda.
        shortcuts.clear();
        shortcuts.add("Ctrl+S");
        shortcuts.add("Ctrl+Space");
        shortcuts.add("Ctrl+/");
        shortcuts.add("Ctrl+.");
        shortcuts.add("Ctrl+0");
        shortcuts.add("Ctrl+1");
        shortcuts.add("Ctrl+2");
        shortcuts.add("Ctrl+3");
        shortcuts.add("Ctrl+4");
        shortcuts.add("Ctrl+5");
        shortcuts.add("Ctrl+6");
        shortcuts.add("Ctrl+7");
        shortcuts.add("Ctrl+8");
        shortcuts.add("Ctrl+9");
        shortcuts.add("Ctrl+P");
        shortcuts.add("Ctrl+Z");
        shortcuts.add("Ctrl+Y");
        shortcuts.add("Esc");

        data.putArray("editor", array -> {
            for (String shortcut : shortcuts) {
                String shownShortcut;
                String key = (shownShortcut = shortcut).toLowerCase().replaceAll("\\+", "_");

                // Esc uses its own key edit_esc here, so it is looked up separately from the
                // general Esc entry.
                if ("Esc".equals(shownShortcut)) {
                    key = "edit_esc";
                } else if ("Ctrl+Space".equals(shownShortcut) && (isLinux || isMac)) {
                    shownShortcut = "Alt+/";
                } else if (isMac) {
                    shownShortcut = shownShortcut.replace("Ctrl", "Command");
                }

                JsonObject obj = new JsonObject();

                obj.putString("shortcut", shownShortcut);
                obj.putString("description", I18n.translate("help.editor_shortcut_" + key).replace("&#44;", ","));

                array.addValue(obj);
            }
        });

        return data;
    }

}
