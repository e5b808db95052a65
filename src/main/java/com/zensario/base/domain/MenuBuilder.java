/*
 * Builds the JSON nodes of a menu tree: links with translated names, menus that wrap a child list,
 * and columns that hold one group.
 */
package com.zensario.base.domain;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.library.LibraryType;

public final class MenuBuilder {
    public static JsonObject createMenuLink(String label, String url) {
        return createMenuLinkWithIcon(label, url, null);
    }

    public static JsonObject createMenuLinkWithIcon(String key, String url, String icon) {
        return JsonConverter.buildObject(buildObject -> {
            // The key is looked up as "label." plus key, so callers pass the bare key.
            buildObject.putString("name", I18n.translate("label." + key));
            buildObject.putEnum("type", LibraryType.MENU_LINK);
            buildObject.putString("url", url);
            if (icon != null) buildObject.putString("icon", icon);
        });
    }

    public static void addMenu(JsonObject object, JsonArray array) {
        object.putEnum("type", LibraryType.MENU);
        // The given array is placed under a single child object, giving type MENU then children
        // then one object then children.
        object.putArray("children", array2 -> {
            array2.addObject(object2 -> object2.putValue("children", array));
        });
    }

    public static void addColumn(JsonArray columns, JsonObject menu) {
        columns.addObject(object -> {
            object.putEnum("type", LibraryType.COLUMN);
            object.putArray("children", array -> {
                // This changes the caller's menu object to GROUP before it is added to the column.
                menu.putEnum("type", LibraryType.GROUP);
                array.addValue(menu);
            });
        });
    }
}
