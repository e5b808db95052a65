/*
 * Serves the editor screens for themes: listing them, the form for creating and editing one,
 * saving, copying and removing them, and reading, previewing and storing single styles. view
 * builds the data the theme editor needs: the theme summary, a menu tree of style ids, numbering
 * styles and, for PDF themes, font lists. getStyle, preview and updateStyle all take a theme plus
 * a style id; preview builds a style from posted data without saving it, while updateStyle writes
 * it into the theme and saves. css is the only anonymous action and serves the exported stylesheet
 * of non-PDF themes.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.navigation.NavigatorCache;
import com.zensario.book.page.WebPage;
import com.zensario.book.page.WebPageType;
import com.zensario.font.FontRegistry;
import com.zensario.html.component.UIMessage;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.pdf.preview.PreviewBuilder;
import com.zensario.pdf.syntax.font.FontNotFoundException;
import com.zensario.pdf.syntax.font.simple.StandardType1FontType;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.theme.DefaultThemes;
import com.zensario.theme.StyleReader;
import com.zensario.theme.StyleType;
import com.zensario.theme.StyledTextRenderer;
import com.zensario.theme.Theme;
import com.zensario.theme.ThemeMode;
import com.zensario.theme.ThemeType;
import com.zensario.theme.UserStyleTypes;
import com.zensario.theme.numbering.NumberStyle;
import com.zensario.theme.numbering.NumberingContext;
import lombok.SneakyThrows;

import java.io.File;
import java.util.logging.Logger;

public class ThemeController extends BaseController {

    private static final Logger logger = Logger.getLogger(ThemeController.class.getName());

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult load() {
        // Lists every theme in LIST mode for the overview table.
        return new ViewResult("Themes", ModelQueries.toJsonArray(Theme.class, JsonMode.LIST));
    }

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult view(Theme theme) {
        // The "theme" object only gets "cssPage" and "webFont" keys when those pages are set, so a
        // client sees a missing key rather than a null.
        JsonObject result = new JsonObject();
        result.putObject("theme", item -> {
            item.putString("id", theme.getId());
            item.putString("name", theme.getDisplayName());
            item.putEnum("type", theme.getType());
            item.putEnum("mode", theme.getMode());

            var cssPage = theme.getCssPage();
            if (cssPage != null) {
                item.putValue("cssPage", cssPage.toJson(JsonMode.SIMPLE));
            }

            var webFont = theme.getWebFont();
            if (webFont != null) {
                item.putValue("webFont", webFont.toJson(JsonMode.SIMPLE));
            }
        });

        var menus = new JsonArray();
        result.putValue("menus", menus);

        menus.addObject(item -> {
            item.putString("id", "general");
            item.putString("name", I18n.translate("label.general"));
        });

        menus.addObject(item -> {
            item.putString("name", I18n.translate("label.text_paragraph"));
            item.putArray("children", children -> {
                var types = StyleType.getSupportedParagraphs();
                // The index is tracked so one "heading" entry can be inserted after the entry at
                // position 1; it stands for all heading types, which get no entries of their own.
                // If the type at index 1 is pseudo, the continue above skips this check and no
                // heading entry is added.
                for (var i = 0; i < types.length; i++) {
                    var type = types[i];
                    if (type.isPseudo())
                        continue;

                    // Headings are grouped under the single "heading" entry, and PROOFREADING is
                    // left out of the menu.
                    if (!type.isHeading() && type != StyleType.PROOFREADING) {
                        var typeName = type.toString().toLowerCase();
                        children.addObject(entry -> {
                            entry.putString("id", typeName);
                            entry.putString("name", I18n.translate("label." + typeName));
                        });
                    }

                    if (i == 1) {
                        children.addObject(entry -> {
                            entry.putString("id", "heading");
                            entry.putString("name", I18n.translate("label.heading"));
                        });
                    }
                }

                // User-defined block styles follow the built-in paragraph types, and the box entry
                // always comes last.
                for (var userStyleType : UserStyleTypes.getBlockUserStyles()) {
                    children.addObject(entry -> {
                        entry.putString("id", userStyleType.getKey());
                        entry.putString("name", userStyleType.getNameAs(TextMode.HTML));
                    });
                }

                children.addObject(entry -> {
                    entry.putString("id", StyleType.BOX.toString().toLowerCase());
                    entry.putString("name", I18n.translate("label.box"));
                });
            });
        });

        menus.addObject(item -> {
            item.putString("id", "image");
            item.putString("name", I18n.translate("label.image"));
        });

        // With no user table styles, "table" is a plain leaf; otherwise it becomes a group whose
        // first child is the built-in table followed by each user table style.
        if (UserStyleTypes.getTableUserStyles().isEmpty()) {
            menus.addObject(item -> {
                item.putString("id", "table");
                item.putString("name", I18n.translate("label.table"));
            });

        } else {
            menus.addObject(item -> {
                item.putString("name", I18n.translate("label.table"));
                item.putArray("children", children -> {
                    children.addObject(entry -> {
                        entry.putString("id", "table");
                        entry.putString("name", I18n.translate("label.table"));
                    });
                    for (var userStyleType : UserStyleTypes.getTableUserStyles()) {
                        children.addObject(entry -> {
                            entry.putString("id", userStyleType.getKey());
                            entry.putString("name", userStyleType.getNameAs(TextMode.HTML));
                        });
                    }
                });
            });
        }

        menus.addObject(item -> {
            item.putString("name", I18n.translate("label.object"));
            item.putArray("children", children -> {
                // PDF themes also offer toc, index and blank_page; other themes offer only
                // footnote and horizontal_line. Each id doubles as the suffix of its "label."
                // translation key.
                if (theme.getType() == ThemeType.PDF) {
                    for (var name : new String[] { "toc", "index", "footnote", "blank_page", "horizontal_line" }) {
                        children.addObject(entry -> {
                            entry.putString("id", name);
                            entry.putString("name", I18n.translate("label." + name));
                        });
                    }
                } else {
                    for (var name : new String[] { "footnote", "horizontal_line" }) {
                        children.addObject(entry -> {
                            entry.putString("id", name);
                            entry.putString("name", I18n.translate("label." + name));
                        });
                    }
                }
            });
        });

        menus.addObject(item -> {
            item.putString("name", I18n.translate("label.character"));
            item.putArray("children", children -> {
                // Fixed character style ids come first, then user character styles with their keys
                // as ids.
                for (var name : new String[] { "strong", "emphasis", "inline_code", "keyboard", "small", "subscript", "superscript", "delete",
                        "callout", "button", "link", "footnote_num", "rt" }) {
                    children.addObject(entry -> {
                        entry.putString("id", name);
                        entry.putString("name", I18n.translate("label." + name));
                    });
                }
                for (var userStyleType : UserStyleTypes.getCharacterUserStyles()) {
                    children.addObject(entry -> {
                        entry.putString("id", userStyleType.getKey());
                        entry.putString("name", userStyleType.getNameAs(TextMode.HTML));
                    });
                }
            });
        });

        result.putArray("numberingStyles", children -> {
            for (var numberingStyle : NumberStyle.values()) {
                // DASH numbering is only offered for PDF themes.
                if (!theme.isPdf() && numberingStyle == NumberStyle.DASH)
                    continue;

                children.addObject(item -> {
                    item.putString("name", numberingStyle.getLabel());
                    item.putString("value", numberingStyle.toString());
                });
            }
        });

        // Font choices are only sent for PDF themes: registered font families (display name shown,
        // family name as value) followed by the normal standard Type 1 fonts.
        if (theme.isPdf()) {
            result.putArray("fonts", children -> {
                var fontRegistry = FontRegistry.getInstance();
                for (var font : fontRegistry.getFamilies()) {
                    children.addObject(item -> {
                        item.putString("name", font.getDisplayName());
                        item.putString("value", font.getName());
                    });
                }
                for (var font : StandardType1FontType.getNormals()) {
                    children.addObject(item -> {
                        item.putString("name", font.getName());
                        item.putString("value", font.getName());
                    });
                }
            });

            // Only monospace registered families qualify here, and Courier is always appended so
            // the list is never empty.
            result.putArray("monospaceFonts", children -> {
                var fontRegistry = FontRegistry.getInstance();
                for (var font : fontRegistry.getFamilies()) {
                    if (font.isMonospace()) {
                        children.addObject(item -> {
                            item.putString("name", font.getDisplayName());
                            item.putString("value", font.getName());
                        });
                    }
                }
                children.addObject(item -> {
                    item.putString("name", StandardType1FontType.COURIER.getName());
                    item.putString("value", StandardType1FontType.COURIER.getName());
                });
            });
        }

        return new ViewResult("Theme", result);
    }

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult create() {
        // Reuses the edit form with no theme, so the result simply lacks the "theme" key.
        return update(null);
    }

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult update(Theme theme) {
        var result = new JsonObject();
        if (theme != null) {
            result.putValue("theme", theme.toJson(JsonMode.FORM));
        }
        result.putArray("types", array -> {
            for (var type : ThemeType.values()) {
                array.addObject(item -> {
                    item.putString("name", I18n.translate("label." + type.name().toLowerCase()));
                    item.putEnum("value", type);
                });
            }
        });
        // Dark themes are the candidates for pairing; save stores the chosen one as
        // R_DARK_THEME_ID only for non-PDF light themes.
        result.putValue("darkThemes", ModelQueries.toJsonArray(Theme.class, condition -> {
            condition.addEqual("R_MODE", ThemeMode.DARK);
        }));
        result.putArray("csses", array -> {
            WebPage.findByType(WebPageType.CSS).forEach(webPage -> {
                if (webPage.getType() == WebPageType.CSS) {
                    array.addValue(webPage.toJson(JsonMode.DROPDOWN));
                }
            });
        });
        result.putValue("webFonts",
                JsonConverter.toJsonArrayWithMode(WebPage.findByType(WebPageType.WEB_FONT), JsonMode.DROPDOWN));

        return new ViewResult("ThemeForm", result);
    }

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public JsonObject save(JsonObject data) {
        // Name, locale, description, CSS page and web font are written on every save, but type and
        // mode are only taken while the model is not yet persistent, so later saves ignore those
        // fields. ThemeType.valueOf and ThemeMode.valueOf throw IllegalArgumentException for a
        // name that is not a constant.
        var theme = ModelQueries.modify(Theme.class, data.getString("id"), persistentModel -> {
            persistentModel.setName(data.getString("name"));
            persistentModel.setLocale(data.getLocale("locale"));
            persistentModel.setDescription(data.getString("description"));
            persistentModel.setAttribute("R_CSS_ID", data.getString("css"));
            persistentModel.setAttribute("R_WEB_FONT_ID", data.getString("webFont"));

            if (!persistentModel.isPersistent()) {
                persistentModel.setType(ThemeType.valueOf(data.getString("type")));
                // PDF themes take no mode from the form.
                if (!persistentModel.isPdf()) {
                    persistentModel.setMode(ThemeMode.valueOf(data.getString("mode")));
                }
                // Defaults are applied only when the theme is first created, after type and mode
                // have been set.
                DefaultThemes.apply(persistentModel);
            }

            // For PDF or dark themes the dark-theme attribute is left as it was.
            if (!persistentModel.isPdf() && persistentModel.isLight()) {
                persistentModel.setAttribute("R_DARK_THEME_ID", data.getString("darkTheme"));
            }
        });
        return theme.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.EDITOR, method = HttpMethod.POST)
    @Transactional
    public void remove(Theme theme) {
        theme.delete();
        // Name and id are read from the in-memory object after the delete.
        logger.info("theme(" + theme.getName() + "/" + theme.getId() + ")_removed_by_" + currentUser());
    }

    @AccessControl2(roles = Role.EDITOR, method = HttpMethod.POST)
    @Transactional
    public JsonObject copy(Theme theme) {
        var name = theme.getName();
        // The copy is saved first so its id and name exist for the returned JSON.
        var easyCopy = theme.copy();
        easyCopy.save();

        var result = easyCopy.toJson(JsonMode.SIMPLE);
        // If the copy's name no longer ends with the original name, the client is told it was
        // shortened.
        if (!easyCopy.getName().endsWith(name)) {
            result.putBoolean("nameTruncated", true);
        }

        return result;
    }

    @AccessControl2(roles = Role.EDITOR)
    public JsonObject getStyle(Theme theme, String id) {
        var style = theme.getStyle(id);
        var result = style.toJson();
        // The cross-reference numbering switch lives in theme config rather than in the style, so
        // it is merged into the LINK style's properties here; it is only ever added as true, and
        // is absent otherwise. updateStyle writes it back.
        if (style.getType() == StyleType.LINK) {
            if (theme.getConfigBoolean("ignore_numbering_in_cross_reference", false)) {
                var properties = result.getObject("properties");
                properties.putBoolean("ignore_numbering_in_cross_reference", true);
            }
        }
        // Ids of user styles get extra fields so the client knows the style's key and whether it
        // is block, table or character.
        if (UserStyleTypes.isUserStyleName(id)) {
            result.putBoolean("userStyle", true);
            result.putString("key", id);
            result.putString("type", UserStyleTypes.typeOf(id).toString().toLowerCase());
        }
        return result;
    }

    @SneakyThrows
    @AccessControl2(roles = Role.EDITOR)
    public JsonObject preview(Theme theme, String id, JsonObject data) {
        // The style is built from the posted data and never stored; the numbering context is
        // closed by the try-with-resources when the preview is done.
        var style = new StyleReader(id, data).build();
        var result = new JsonObject();

        try (var numberingContext = NumberingContext.openContext(theme)) {
            if (theme.isPdf()) {
                numberingContext.setPdf();
                var hasStandardFont = false;
                if (theme.isPdf()) {
                    // hasStandardFont becomes true as soon as any saved style of the theme uses a
                    // standard font.
                    for (var style2 : theme.getStyles()) {
                        if (style2.usesStandardFont()) {
                            hasStandardFont = true;
                            break;
                        }
                    }
                }
                // Because && binds tighter than ||, the preview is rendered when neither the theme
                // nor the edited style uses a standard font, or when default fonts are registered.
                // Example: a theme with one standard-font style and no default fonts gets the help
                // message instead.
                if (!hasStandardFont && !style.usesStandardFont() || FontRegistry.getInstance().hasDefaultFonts()) {
                    try {
                        var html = new PreviewBuilder().build(theme, style).toString();
                        result.putString("html", html);
                    } catch (FontNotFoundException e) {
                        result.putString("html",
                                new UIMessage(I18n.translateWithArgs("label.unavailable_font", e.getFontName(), style.getName())).render());
                    }
                } else {
                    result.putString("html", new UIMessage(I18n.helpLink("label.require_standard_fonts")).render());
                }
            } else {
                // Non-PDF themes are previewed as styled HTML text.
                var html = new StyledTextRenderer(style, theme).render();
                result.putString("html", html);
            }
        }

        return result;
    }

    @AccessControl2(roles = Role.EDITOR)
    public void getPreviewImage() {
        // The file name is the request path segment at position 2, resolved inside the theme
        // preview directory.
        var file = new File(Preference.THEME_PREVIEW_DIR.getDirectory(), pathSegment(2));
        sendImageFile(file, true);
    }

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public void updateStyle(Theme theme, String id, JsonObject data) {
        var style = new StyleReader(id, data).build();
        // The style is put into the theme tree before the config change below, and both are
        // persisted by the single save.
        theme.putStyleTree(style);

        var type = style.getType();
        if (type == StyleType.LINK && data.hasKey("properties")) {
            var properties = data.getObject("properties");
            // The flag is stored as "true" or removed with null; only LINK styles whose data
            // carries "properties" touch it.
            theme.setConfig("ignore_numbering_in_cross_reference",
                    properties.isTrue("ignore_numbering_in_cross_reference") ? "true" : null);
        }

        theme.save();

        // Heading, image and table styles affect navigation, so the navigator cache is cleared
        // here and other cluster nodes are told to clear their cached objects.
        if (type == StyleType.HEADING || type == StyleType.IMAGE || type == StyleType.TABLE) {
            NavigatorCache.INSTANCE.clear();
            ClusterBroadcaster.INSTANCE.broadcast(EventType.CACHE_OBJECT_CLEAR);
        }
    }

    @AccessControl2(roles = Role.EDITOR)
    public void getFontCss(WebPage webPage) {
        // Only web font pages are served here; any other page type throws
        // IllegalArgumentException.
        if (webPage.getType() != WebPageType.WEB_FONT) {
            throw new IllegalArgumentException();
        }
        writeCss(webPage.getCss());
    }

    @AccessControl2(allowAnonymous = true)
    public void css(Theme theme) {
        // PDF themes have no web stylesheet, so requests for one are refused with a 401.
        if (theme.isPdf()) {
            throw ErrorType.ERROR_401.newException();
        }
        writeCss(theme.export(false));
    }

}
