/*
 * Builds the navigation menu JSON for the current user as an object whose "items" array lists
 * entries in display order. If the backup app is present, its own menu replaces everything else.
 * Otherwise, when the book app is present, role flags (writer, reader, editor, admin) and
 * account-only mode decide which groups and links are added, with some links further gated by
 * Preference switches and the database type. An admin mega menu follows whether or not the book
 * app is present, then any links configured in USER_MENU, and the About link always comes last.
 */
package com.zensario.app.controller;

import com.zensario.backup.BackupMenu;
import com.zensario.base.controller.BaseController;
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
import com.zensario.util.AppUtils;

public class MenuController extends BaseController {

    public JsonObject load(User user) {
        // With the backup app the method returns early, so none of the items below appear,
        // including About.
        if (AppUtils.hasBackupApp()) {
            return new BackupMenu().buildMenu(user);
        }
        boolean home = AppUtils.hasHomeApp();
        boolean writer = user.isWriter();
        boolean reader = user.isReader();
        boolean editor = user.isEditor();
        boolean admin = user.isAdmin();
        // True only when the home app is present and the user is an account user. It hides the
        // resource group, the library link, compare text and the task group, and adds the My
        // profile link.
        boolean accountOnly = home && user.isAccount();

        JsonArray items = new JsonArray();
        // Every group from here down to the AI group depends on the book app. Without it, admins
        // get only the mega menu, and every user gets the user-configured links and About.
        if (AppUtils.hasBookApp()) {
            // single item
            if (writer || reader) {
                // The dashboard is a single top-level link with an icon rather than a submenu,
                // shown to writers and readers.
                items.addValue(MenuBuilder.createMenuLinkWithIcon("dashboard", "#/r/book", "grain"));
            }
            // editor
            if (editor) {
                // The style group is editor-only and always holds the same five links.
                items.addObject(e -> {
                    e.putString("name", I18n.translate("label.style"));
                    e.putString("icon", "color_lens");
                    MenuBuilder.addMenu(e, JsonConverter.buildArray(a -> {
                        a.addValue(MenuBuilder.createMenuLink("theme", "#/r/theme"));
                        a.addValue(MenuBuilder.createMenuLink("web_viewer_layout", "#/r/web_viewer_layout"));
                        a.addValue(MenuBuilder.createMenuLink("pdf_page_layout", "#/r/pdf_page_layout"));
                        a.addValue(MenuBuilder.createMenuLink("pdf_font", "#/r/font"));
                        a.addValue(MenuBuilder.createMenuLink("hyphenation_pattern", "#/r/hyphenation_pattern"));
                    }));
                });
            }

            // resource - not in account mode
            if ((editor || writer) && !accountOnly) {
                // The group's links are filtered again by role. For example, an editor who is not
                // a writer gets file, image, inline image, label, abbreviation, search keyword,
                // related documents and phrase (8 links). A writer who is not an editor gets
                // template, file, image, inline image, label and glossary (6 links).
                items.addObject(e -> {
                    e.putString("name", I18n.translate("label.resource"));
                    e.putString("icon", "folder");
                    MenuBuilder.addMenu(e, JsonConverter.buildArray(a -> {
                        // writer
                        if (writer) {
                            a.addValue(MenuBuilder.createMenuLink("template", "#/r/template_explorer"));
                        }
                        a.addValue(MenuBuilder.createMenuLink("file", "#/r/file_explorer"));
                        a.addValue(MenuBuilder.createMenuLink("image", "#/r/image_explorer"));
                        a.addValue(MenuBuilder.createMenuLink("inline_image", "#/r/inline_image_explorer"));
                        a.addValue(MenuBuilder.createMenuLink("label", "#/r/label_explorer"));
                        // writer
                        if (writer) {
                            a.addValue(MenuBuilder.createMenuLink("glossary", "#/r/glossary"));
                        }
                        // editor
                        if (editor) {
                            a.addValue(MenuBuilder.createMenuLink("abbreviation", "#/r/abbreviation"));
                            a.addValue(MenuBuilder.createMenuLink("search_keyword", "#/r/keyword"));
                            a.addValue(MenuBuilder.createMenuLink("related_documents", "#/r/see_also"));
                            a.addValue(MenuBuilder.createMenuLink("phrase", "#/r/phrase"));
                        }
                    }));
                });
            }

            // statistics
            if (writer || reader || admin) {
                // Entries are added in the order of these branches, which mix roles, so moving a
                // branch changes the display order. A user who is only an admin sees just the two
                // revision statistics links. A reader who is not a writer sees only visit
                // statistics.
                items.addObject(e -> {
                    e.putString("name", I18n.translate("label.statistics"));
                    e.putString("icon", "poll");
                    MenuBuilder.addMenu(e, JsonConverter.buildArray(a -> {
                        // writer
                        if (writer) {
                            a.addValue(MenuBuilder.createMenuLink("feedback_statistics", "#/r/feedback_statistics"));
                        }
                        // reader
                        if (writer || reader) {
                            a.addValue(MenuBuilder.createMenuLink("visit_statistics", "#/r/visit_statistics"));
                        }
                        // writer
                        if (writer) {
                            a.addValue(MenuBuilder.createMenuLink("search_statistics", "#/r/search_statistics"));
                            a.addValue(MenuBuilder.createMenuLink("document_statistics", "#/r/document_statistics"));
                            a.addValue(MenuBuilder.createMenuLink("reference_statistics", "#/r/reference_statistics"));
                        }
                        // admin
                        if (admin) {
                            a.addValue(MenuBuilder.createMenuLink("document_revision_statistics", "#/r/document_revision_statistics"));
                            a.addValue(MenuBuilder.createMenuLink("revision_statistics", "#/r/revision_statistics"));
                        }
                        // writer
                        if (writer) {
                            // The build-file statistics link is dropped when file export is
                            // disabled, while the comment link stays for all writers.
                            if (Preference.DISABLE_FILE_EXPORT.isFalse())
                                a.addValue(MenuBuilder.createMenuLink("build_file", "#/r/build_file_statistics"));
                            a.addValue(MenuBuilder.createMenuLink("comment", "#/r/book_comment"));
                        }
                    }));
                });
            }

            // tool
            if (writer || editor || admin) {
                // Admins always get this group, even without the writer or editor role, because
                // the admin branch below adds the banner, router, external system, API and site
                // links.
                items.addObject(e -> {
                    e.putString("name", I18n.translate("label.tool"));
                    e.putString("icon", "build");
                    MenuBuilder.addMenu(e, JsonConverter.buildArray(a -> {
                        // writer
                        if (writer) {
                            a.addValue(MenuBuilder.createMenuLink("import", "#/r/import_book"));
                            a.addValue(MenuBuilder.createMenuLink("export", "#/r/export_book"));
                        }
                        // writer & editor - not in account mode
                        if ((writer || editor) && !accountOnly)
                            a.addValue(MenuBuilder.createMenuLink("library", "#/r/library"));
                        // editor
                        if (editor) {
                            a.addValue(MenuBuilder.createMenuLink("terminology_rule", "#/r/terminology_rule"));
                            // This link uses a path without the "#" prefix used by the other
                            // entries and carries a target value, unlike the other links in this
                            // group.
                            JsonObject jsonObject = MenuBuilder.createMenuLink("web_page", "/r/web_page_editor");
                            jsonObject.putString("target", "blank");
                            a.addValue(jsonObject);
                            a.addValue(MenuBuilder.createMenuLink("outline", "#/r/outline"));
                        }
                        // admin
                        if (admin) {
                            a.addValue(MenuBuilder.createMenuLink("banner", "#/r/banner"));
                            a.addValue(MenuBuilder.createMenuLink("router", "#/r/router"));
                            a.addValue(MenuBuilder.createMenuLink("external_system", "#/r/external_system_manager"));
                            // The document list appears only when its admin preference is switched
                            // on.
                            if (Preference.SUPPORT_DOCUMENT_LIST_FOR_ADMIN.isTrue())
                                a.addValue(MenuBuilder.createMenuLink("document_list", "#/r/document_list"));
                            a.addValue(MenuBuilder.createMenuLink("api", "#/r/api_manager"));
                            a.addValue(MenuBuilder.createMenuLink("site", "#/r/site"));
                        }
                        // writer - not in account mode
                        if (writer && !accountOnly) {
                            a.addValue(MenuBuilder.createMenuLink("compare_text", "#/r/compare_text"));
                            if (admin && AppUtils.hasHomeApp())
                                a.addValue(MenuBuilder.createMenuLink("word_analysis", "#/r/word_analysis"));
                        }
                    }));
                });
            }

            // task - not in account mode
            if (writer && !accountOnly) {
                // The task group is for writers outside account-only mode. Agent work is added as
                // its last entry only in service mode.
                items.addObject(e -> {
                    e.putString("name", I18n.translate("label.task"));
                    e.putString("icon", "task_alt");
                    MenuBuilder.addMenu(e, JsonConverter.buildArray(a -> {
                        a.addValue(MenuBuilder.createMenuLink("create_task", "#/r/task/create"));
                        a.addValue(MenuBuilder.createMenuLink("task", "#/r/task"));
                        a.addValue(MenuBuilder.createMenuLink("channel", "#/r/channel"));
                        a.addValue(MenuBuilder.createMenuLink("category", "#/r/category"));
                        a.addValue(MenuBuilder.createMenuLink("milestone", "#/r/milestone"));
                        a.addValue(MenuBuilder.createMenuLink("filter", "#/r/filter"));
                        if (AppUtils.isServiceMode()) {
                            a.addValue(MenuBuilder.createMenuLink("agent_work", "#/r/agent_project"));
                        }
                    }));
                });
            }

            // single item
            if (accountOnly) {
                // Account-only users get a direct link to their own profile in place of the groups
                // hidden above.
                items.addValue(MenuBuilder.createMenuLinkWithIcon("my_profile", "#/r/my_profile", "grain"));
            }

            // admin & ai enable
            if (admin && Preference.ENABLE_AI.configured()) {
                items.addObject(e -> {
                    e.putString("name", I18n.translate("label.ai"));
                    e.putString("icon", "neurology");
                    MenuBuilder.addMenu(e, JsonConverter.buildArray(a -> {
                        a.addValue(MenuBuilder.createMenuLinkWithIcon("ai_provider", "#/r/ai_provider", "auto_awesome"));
                        a.addValue(MenuBuilder.createMenuLinkWithIcon("vector_store", "#/r/vector_store", "inventory_2"));
                        a.addValue(MenuBuilder.createMenuLinkWithIcon("ai_assistant", "#/r/ai_assistant", "smart_toy"));
                        a.addValue(MenuBuilder.createMenuLinkWithIcon("ai_usage", "#/r/ai_usage", "bar_chart"));
                    }));
                });
            }
        }

        // mega menu - admin
        if (admin) {
            // The admin entry is typed as a mega menu (LibraryType.MENU), and its children are
            // columns, each with a heading and links. It is added even when the book app is
            // missing.
            items.addObject(e -> {
                e.putString("name", I18n.translate("label.admin"));
                e.putEnum("type", LibraryType.MENU);
                e.putString("icon", "settings");
                e.putArray("children", a -> {
                    // Columns appear in this order: user management, preferences, server
                    // management, home (only with the home app), and a final unnamed column.
                    MenuBuilder.addColumn(a, JsonConverter.buildObject(b -> {
                        b.putString("name", I18n.translate("label.user_management"));
                        b.putArray("children", c -> {
                            c.addValue(MenuBuilder.createMenuLink("user_management", "#/r/user"));
                            c.addValue(MenuBuilder.createMenuLink("group_management", "#/r/group"));
                        });
                    }));
                    MenuBuilder.addColumn(a, JsonConverter.buildObject(b -> {
                        b.putString("name", I18n.translate("label.preference_management"));
                        b.putArray("children", c -> {
                            c.addValue(MenuBuilder.createMenuLink("general_preference", "#/r/general_preference"));
                            c.addValue(MenuBuilder.createMenuLink("ui_settings", "#/r/ui_settings"));
                            c.addValue(MenuBuilder.createMenuLink("mail_preference", "#/r/mail_preference"));
                            c.addValue(MenuBuilder.createMenuLink("license_preference", "#/r/license_preference"));
                            c.addValue(MenuBuilder.createMenuLink("api_preference", "#/r/api_preference"));
                            c.addValue(MenuBuilder.createMenuLink("web_crawler", "#/r/crawler"));
                        });
                    }));
                    MenuBuilder.addColumn(a, JsonConverter.buildObject(b -> {
                        b.putString("name", I18n.translate("label.server_management"));
                        b.putArray("children", c -> {
                            c.addValue(MenuBuilder.createMenuLink("server.property", "#/r/server_management/property"));
                            // Cache management and the event monitor are shown only when
                            // development support is on. JMX has its own switch.
                            if (Preference.SUPPORT_DEVELOPMENT.isTrue()) {
                                c.addValue(MenuBuilder.createMenuLink("cache_management", "#/r/cache_management"));
                                c.addValue(MenuBuilder.createMenuLink("event", "#/r/event_monitor"));
                            }
                            if (Preference.SUPPORT_JMX_MENU.isTrue()) {
                                c.addValue(MenuBuilder.createMenuLink("jmx", "#/r/jmx"));
                            }
                            c.addValue(MenuBuilder.createMenuLink("mail", "#/r/mail"));
                            c.addValue(MenuBuilder.createMenuLink("scheduler", "#/r/scheduler"));
                            // Backup is offered only for the internal database, and the Derby page
                            // further requires that database to be Derby.
                            if (ConnectionPool.isInternalDatabase()) {
                                c.addValue(MenuBuilder.createMenuLink("backup", "#/r/backup"));
                                if (ConnectionPool.getDatabaseType() == DatabaseType.DERBY)
                                    c.addValue(MenuBuilder.createMenuLink("derby", "#/r/server_management/derby"));
                            }
                            c.addValue(MenuBuilder.createMenuLink("log", "#/r/log"));
                            c.addValue(MenuBuilder.createMenuLink("override_i18n", "#/r/override_i18n"));
                            c.addValue(MenuBuilder.createMenuLink("color", "#/r/color"));
                            // System statistics and file system links share one switch, and
                            // monitor and work manager share another. The monitor link pairs with
                            // MonitorController, which refuses requests when the same
                            // SUPPORT_MONITORING switch is off.
                            if (Preference.SUPPORT_SYSTEM_STATISTICS.isTrue()) {
                                c.addValue(MenuBuilder.createMenuLink("system_statistics", "#/r/system/statistics"));
                                c.addValue(MenuBuilder.createMenuLink("file_system", "#/r/file_system"));
                            }
                            if (Preference.SUPPORT_MONITORING.isTrue()) {
                                c.addValue(MenuBuilder.createMenuLink("monitor", "#/r/monitor"));
                                c.addValue(MenuBuilder.createMenuLink("work_manager", "#/r/work"));
                            }
                        });
                    }));
                    // The home administration column is added only when the home app is present,
                    // which is the same condition that enables account-only mode.
                    if (home) {
                        MenuBuilder.addColumn(a, JsonConverter.buildObject(b -> {
                            b.putString("name", I18n.translate("label.home"));
                            b.putArray("children", c -> {
                                c.addValue(MenuBuilder.createMenuLink("software_release", "#/r/home_software_release"));
                                c.addValue(MenuBuilder.createMenuLink("account", "#/r/home_account"));
                                c.addValue(MenuBuilder.createMenuLink("download", "#/r/home_download"));
                                c.addValue(MenuBuilder.createMenuLink("license", "#/r/home_license"));
                                c.addValue(MenuBuilder.createMenuLink("customer", "#/r/home_customer"));
                                c.addValue(MenuBuilder.createMenuLink("campaign", "#/r/home_campaign"));
                                c.addValue(MenuBuilder.createMenuLink("newsletter_subscriber", "#/r/home_newsletter_subscriber"));
                                c.addValue(MenuBuilder.createMenuLink("software_update", "#/r/home_software_update"));
                            });
                        }));
                    }
                    // The last column is built directly as a COLUMN-typed object without a name,
                    // and holds only the software update link.
                    a.addObject(b -> {
                        b.putEnum("type", LibraryType.COLUMN);
                        b.putArray("children", c -> {
                            c.addValue(MenuBuilder.createMenuLink("software_update", "#/r/software_update"));
                        });
                    });
                });
            });
        }

        JsonObject jsonObject;
        // USER_MENU maps keys to objects with "name" and "url". A null or empty value adds
        // nothing. Entries are added in sorted key order, so keys "2" and "1" put the "1" link
        // first. Each entry gets a "_blank" target.
        if ((jsonObject = Preference.USER_MENU.getJsonObject()) != null && !jsonObject.isEmpty()) {
            jsonObject.sortedKeys().forEach(key -> {
                JsonObject sourceObject = jsonObject.getObject(key);
                items.addObject(e -> {
                    e.putString("name", sourceObject.getString("name"));
                    e.putString("url", sourceObject.getString("url"));
                    e.putString("target", "_blank");
                });
            });
        }
        // About is appended after everything else, so it is always the final item.
        items.addValue(MenuBuilder.createMenuLinkWithIcon("about", "#/r/about", "info"));

        JsonObject result = new JsonObject();
        result.putValue("items", items);
        return result;
    }
}
