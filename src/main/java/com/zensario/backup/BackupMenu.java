/*
 * Builds the JSON navigation menu for a user as an object whose "items" array holds the root
 * entries. Administrators get backup and restore links, an admin drop-down made of columns, and a
 * software update link. Every user, admin or not, gets the trailing "about" link. Some server
 * management links appear only when a preference is on or when the database is internal.
 */
package com.zensario.backup;

import com.zensario.base.domain.MenuBuilder;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.DatabaseType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.library.LibraryType;

/**
 * Application menu creator
 */
public final class BackupMenu {

    public static JsonObject buildMenu(User user) {
        boolean isAdmin = user.isAdmin();
        JsonArray rootItems = new JsonArray();
        // A non-admin skips this whole block, so their menu holds only the "about" entry added
        // after it.
        if (isAdmin) {
            rootItems.addValue(MenuBuilder.createMenuLinkWithIcon("backup", "#/r/backup_manager", "backup"));
            rootItems.addValue(MenuBuilder.createMenuLinkWithIcon("restore", "#/r/restore_manager", "settings_backup_restore"));
            // The admin entry is a drop-down of type LibraryType.MENU with a translated label and
            // a "settings" icon, and its children are columns.
            rootItems.addObject(menu -> {
                menu.putString("name", I18n.translate("label.admin"));
                menu.putEnum("type", LibraryType.MENU);
                menu.putString("icon", "settings");
                menu.putArray("children", children -> {
                    // User management column
                    children.addObject(arrayValue -> {
                        // This first column is added as a raw COLUMN object with no name, while
                        // the next two go through MenuBuilder.addColumn with a translated name.
                        arrayValue.putEnum("type", LibraryType.COLUMN);
                        arrayValue.putArray("children", possibilities -> possibilities.addValue(MenuBuilder.createMenuLink("user_management", "#/r/user")));
                    });
                    // Preference & Server management columns
                    MenuBuilder.addColumn(children, JsonConverter.buildObject(value -> {
                        value.putString("name", I18n.translate("label.preference_management"));
                        value.putArray("children", possibilities -> {
                            possibilities.addValue(MenuBuilder.createMenuLink("general_preference", "#/r/general_preference"));
                            possibilities.addValue(MenuBuilder.createMenuLink("ui_settings", "#/r/ui_settings"));
                            possibilities.addValue(MenuBuilder.createMenuLink("mail_preference", "#/r/mail_preference"));
                            possibilities.addValue(MenuBuilder.createMenuLink("license_preference", "#/r/license_preference"));
                        });
                    }));
                    MenuBuilder.addColumn(children, JsonConverter.buildObject(value -> {
                        value.putString("name", I18n.translate("label.server_management"));
                        value.putArray("children", possibilities -> {
                            possibilities.addValue(MenuBuilder.createMenuLink("server.property", "#/r/server_management/property"));
                            // The JMX and monitoring links depend on preferences read on each
                            // call, so a changed preference shows up in the next menu built.
                            if (Preference.SUPPORT_JMX_MENU.isTrue()) {
                                possibilities.addValue(MenuBuilder.createMenuLink("jmx", "#/r/jmx"));
                            }
                            possibilities.addValue(MenuBuilder.createMenuLink("mail", "#/r/mail"));
                            possibilities.addValue(MenuBuilder.createMenuLink("scheduler", "#/r/scheduler"));
                            // The backup link is shown only for an internal database, and the
                            // derby link also requires that database to be Derby; an external
                            // database gets neither.
                            if (ConnectionPool.isInternalDatabase()) {
                                possibilities.addValue(MenuBuilder.createMenuLink("backup", "#/r/backup"));
                                if (ConnectionPool.getDatabaseType() == DatabaseType.DERBY) {
                                    possibilities.addValue(MenuBuilder.createMenuLink("derby", "#/r/server_management/derby"));
                                }
                            }
                            possibilities.addValue(MenuBuilder.createMenuLink("log", "#/r/log"));
                            possibilities.addValue(MenuBuilder.createMenuLink("override_i18n", "#/r/override_i18n"));
                            possibilities.addValue(MenuBuilder.createMenuLink("color", "#/r/color"));
                            possibilities.addValue(MenuBuilder.createMenuLink("system_statistics", "#/r/system/statistics"));
                            if (Preference.SUPPORT_MONITORING.isTrue()) {
                                possibilities.addValue(MenuBuilder.createMenuLink("monitor", "#/r/monitor"));
                            }
                        });
                    }));
                });
            });
            // For admins the root order is backup, restore, admin drop-down, software update, then
            // about.
            rootItems.addValue(MenuBuilder.createMenuLink("software_update", "#/r/software_update"));
        }
        rootItems.addValue(MenuBuilder.createMenuLinkWithIcon("about", "#/r/about", "info"));
        // The array is wrapped so callers receive an object rather than a bare array.
        JsonObject rootObj = new JsonObject();
        rootObj.putValue("items", rootItems);
        return rootObj;
    }

}
