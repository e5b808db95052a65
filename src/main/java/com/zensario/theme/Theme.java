/*
 * Persistent theme model holding a name, type, mode, locale and a lazily parsed map of styles. The
 * styles live as text in the R_CONTENT attribute: getStylesMap parses that text with
 * XmlThemeLoader on first access, and storeStyles writes the map back with ThemeWriter. When
 * getStyle misses, it creates a user style, builds a numbering style, or takes the style from a
 * bundled default theme that is loaded and localized on first need, and it caches the result in
 * the map. The CSS page, web font and dark theme are referenced by id attributes, not by fields.
 */
package com.zensario.theme;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.i18n.LocalizedText;
import com.zensario.book.page.WebPage;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.Model;
import com.zensario.model.OrderBy;
import com.zensario.model.annotation.OnLoad;
import com.zensario.theme.loader.ThemeI18nCatalog;
import com.zensario.theme.loader.ThemeRuleSet;
import com.zensario.theme.loader.ThemeWriter;
import com.zensario.theme.loader.XmlThemeLoader;
import com.zensario.theme.numbering.NumberingStyleBuilder;
import com.zensario.util.AppUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The registered handler calls storeStyles and, for web themes, clears the response cache.
 */
@OnLoad(handler = ThemeBeforePersist.class)
public class Theme extends Model {

  private static final long serialVersionUID = 1217153996903064634L;

  /**
   * The default listing excludes dark web themes.
   */
  public static JsonArray listByType(ThemeType type) {
    return listByTypeFiltered(type, false);
  }
  
  /**
   * Loads all themes of the given type, ordered by name. For WEB lists that are not internal, only
   * light themes are kept, and a null mode counts as light. PDF lists are never filtered.
   */
  public static JsonArray listByTypeFiltered(ThemeType type, boolean isInternal) {
    List<Theme> themes = ModelQueries.findAll(Theme.class, condition -> condition.addEqual("R_TYPE", type),
        OrderBy.asc("R_NAME"));
    
    if (type == ThemeType.WEB && !isInternal) {
      themes = themes.stream()
        .filter(Theme::isLight)
        .collect(Collectors.toList());
    }

    return JsonConverter.toJsonArray(themes);
  }
  
  private String name;
  private ThemeType type = ThemeType.WEB;
  private ThemeMode mode;

  @Deprecated
  private String css;

  private String description;
  private Locale locale;

  // Do not access directly. Use getStylesMap()
  private Map<String, Style> styles;
  /**
   * Fallback theme that getStyle consults. It is loaded once and reused unless setDefaultTheme
   * replaces it.
   */
  private Theme defaultTheme;

  public String getName() {
    return name;
  }

  /**
   * Localizes the name only in service mode; otherwise the stored name is returned as it is.
   */
  public String getDisplayName() {
    if (name == null) {
      return null;
    }
    return AppUtils.isServiceMode() ? new LocalizedText().localize(name) : name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public boolean isPdf() {
    return ThemeType.PDF == getType();
  }

  /**
   * Repairs a null type to WEB and stores it, so later reads of the field also see WEB.
   */
  public ThemeType getType() {
    if (type == null) {
      type = ThemeType.WEB;
    }
    return type;
  }

  public final void setType(ThemeType type) {
    this.type = type;
  }

  /**
   * PDF themes have no mode and get null, while an unset mode on a web theme reads as LIGHT.
   */
  public ThemeMode getMode() {
    if (isPdf()) {
      return null;
    }

    if (mode == null) {
      return ThemeMode.LIGHT;
    }
    return mode;
  }

  public final void setMode(ThemeMode mode) {
    this.mode = mode;
  }

  /**
   * Reads the field directly, so PDF themes and an unset mode both count as light.
   */
  public boolean isLight() {
    return mode != ThemeMode.DARK;
  }

  /**
   * Falls back to a new in-memory dark web theme, filled by DefaultThemes.apply with this theme's
   * locale, when no theme is found under R_DARK_THEME_ID. A new instance is built on each call
   * that falls back.
   */
  public Theme getDarkTheme() {
    Theme theme = ModelQueries.findById(Theme.class, getStringAttribute("R_DARK_THEME_ID"));

    if (theme == null) {
      theme = new Theme();
      theme.type = ThemeType.WEB;
      theme.mode = ThemeMode.DARK;
      theme.locale = locale;
      DefaultThemes.apply(theme);
    }

    return theme;
  }

  /**
   * A blank id gives null without any lookup.
   */
  public WebPage getCssPage() {
    final String cssId = getStringAttribute("R_CSS_ID");
    return StringUtils.isNotBlank(cssId) ? WebPage.findById(cssId) : null;
  }

  public WebPage getWebFont() {
    final String webFontId = getStringAttribute("R_WEB_FONT_ID");
    return StringUtils.isNotBlank(webFontId) ? WebPage.findById(webFontId) : null;
  }

  @Deprecated
  public String getCss() {
    return css;
  }

  public String getDescription() {
    return description;
  }

  public final void setDescription(String description) {
    this.description = description;
  }

  /**
   * When no locale is set, derives one from the request and caches it in the field. For example, a
   * request locale of ko_KR becomes the plain "ko", and English always becomes en_US. Other
   * languages, or no request locale, leave the field null and return null.
   */
  public Locale getLocale() {
    if (locale == null) {
      final Locale preferredLocale;
      if ((preferredLocale = RequestContext.getLocale()) != null) {
        switch (preferredLocale.getLanguage()) {
          case "en":
            this.locale = new Locale("en", "US");
            break;
          case "ko":
            this.locale = new Locale(Locale.KOREAN.getLanguage());
            break;
          case "ja":
            this.locale = new Locale(Locale.JAPANESE.getLanguage());
            break;
         default:
            // Do nothing
        }
      }
    }
    return this.locale;
  }

  public final void setLocale(Locale locale) {
    this.locale = locale;
  }

  /**
   * Looks up a style by its lowercase constant name or by a user style name. Any other name makes
   * valueOf throw IllegalArgumentException.
   */
  public final Style getStyle(final String name) {
    Style style = getStylesMap().get(name);
    if (style == null) {
      if (UserStyleTypes.isUserStyleName(name)) {
        style = new UserStyle(name);
      } else {
        final StyleType type = StyleType.valueOf(name.toUpperCase());
        // Numbering styles are built from this theme, not copied from the default theme.
        if (type.isNumbering()) {
          style = new NumberingStyleBuilder(this).buildNumberingStyle(type);
        } else {
          // Fall back to the bundled default theme of this theme type
          if (defaultTheme == null) {
            // Web themes use the loader's default constructor and other types pass their type. The
            // locale rule is applied once here, so a later locale change does not reach an already
            // loaded default theme.
            defaultTheme = this.type == ThemeType.WEB ? new XmlThemeLoader().loadDefault() : new XmlThemeLoader(this.type).loadDefault();
            final ThemeI18nCatalog catalog = new ThemeI18nCatalog();
            final ThemeRuleSet rule = catalog.getByLocale(getLocale());
            if (rule != null) {
              rule.apply(defaultTheme);
            }
          }
          // When this theme is its own default, recursing would never end, so the code falls
          // through to a blank Style instead.
          if (defaultTheme != this) {
            style = defaultTheme.getStyle(name);
          }
          if (style == null) {
            style = new Style(name);
          }
        }
      }
      // Caches whatever was resolved, including a blank Style, so storeStyles will later write it
      // too. A style taken from the default theme is that theme's own instance, so changes to it
      // also show there.
      getStylesMap().put(name, style);
    }
    return style;
  }

  /**
   * For example, HEADING1 looks up "heading1" and USER_STYLE looks up "user_style".
   */
  public final Style getStyleByType(final StyleType type) {
    return getStyle(type.toString().toLowerCase());
  }

  /**
   * Unlike getStyle, this never consults the default theme. A missing name gets a new empty style
   * that is added to the map.
   */
  public final Style ensureStyle(final String name) {
    Style style = findStyle(name);
    if (style == null) {
      style = UserStyleTypes.isUserStyleName(name) ? new UserStyle(name) : new Style(name);
      addStyle(style);
    }
    return style;
  }

  /**
   * Checks only this theme's map, ignoring any default theme, although the call can trigger
   * parsing of R_CONTENT.
   */
  public final boolean hasStyle(final StyleType type) {
    return findStyle(type.toString().toLowerCase()) != null;
  }

  /**
   * Live view of the map's values, holding only the styles parsed or resolved so far.
   */
  public Collection<Style> getStyles() {
    return getStylesMap().values();
  }
  
  /**
   * Keyed by style name, so an existing style with the same name is replaced.
   */
  public final void addStyle(final Style style) {
    getStylesMap().put(style.getName(), style);
  }
  
  public int getStyleSize() {
    return getStylesMap().size();
  }

  // Serializes the loaded styles into the R_CONTENT attribute
  final void storeStyles() {
    // A null or empty map returns early and leaves R_CONTENT as it is, so removing every style
    // does not clear the stored text.
    if (styles == null || styles.isEmpty()) {
      return;
    }

    final StringWriter sw = new StringWriter();
    try {
      new ThemeWriter(this).write(sw);
      setAttribute("R_CONTENT", sw.toString());
    } finally {
      // Closed in finally even when write throws.
      AppUtils.textHelper.closeQuietly(sw);
    }
  }

  private Map<String, Style> getStylesMap() {
    if (styles == null) {
      final String content = getStringAttribute("R_CONTENT");
      // With no stored content, an empty LinkedHashMap keeps styles in the order they were
      // inserted.
      if (content != null) {
        // A theme file with no style gives an empty map.
        styles = new XmlThemeLoader().loadReader(new StringReader(content)).getStylesMap();
      } else {
        styles = new LinkedHashMap<>();
      }
    }

    return styles;
  }

  /**
   * The style inherits from the general style before it is stored, and it and each style from
   * getSubstyles are then put under their own names, replacing any same-named entries.
   */
  public final void putStyleTree(Style style) {
    final Map<String, Style> styles = getStylesMap();
    final Style generalStyle = styles.get(StyleType.GENERAL.toString().toLowerCase());
    style.inheritFrom(generalStyle);
    styles.put(style.getName(), style);
    for (Style substyle : style.getSubstyles()) {
      styles.put(substyle.getName(), substyle);
    }
  }

  public final boolean removeStylesWithPrefix(String prefix) {
    // Works on a ConcurrentHashMap copy so entries can be removed while iterating over its keys.
    // Once swapped in, the map no longer keeps insertion order.
    final Map<String, Style> snapshot = new ConcurrentHashMap<>(getStylesMap());

    boolean removed = false;
    for (String name : snapshot.keySet()) {
      // For example, prefix "heading" removes "heading", "heading1" through "heading5" and
      // "heading1_n".
      if (name.startsWith(prefix)) {
        snapshot.remove(name);
        removed = true;
      }
    }
    // The map is replaced only when something matched, so a prefix with no match leaves the
    // original map in place.
    if (removed) {
      styles = snapshot;
    }
    return removed;
  }

  private Style findStyle(final String name) {
    return getStylesMap().get(name);
  }

  public final String export(boolean minify) {
    return new StylesheetBuilder(this, minify).build();
  }

  // Creates a copy of this theme
  public final Theme copy() {
    Theme theme = new Theme();
    // The copy has no id. Styles come along only through R_CONTENT, so unsaved changes in the
    // styles map are copied only after storeStyles has run. The default theme is not copied.
    theme.name = AppUtils.makeCopyName(name, 100);
    theme.type = type;
    theme.mode = mode;
    theme.description = description;
    theme.locale = locale;

    for (final String attrName : new String[]{"R_CONTENT", "R_DARK_THEME_ID", "R_CSS_ID", "R_WEB_FONT_ID"}) {
      theme.setAttribute(attrName, getAttribute(attrName));
    }

    return theme;
  }

  /**
   * Replaces the lazy load in getStyle. Styles already cached in the map are not affected.
   */
  public final void setDefaultTheme(final Theme defaultTheme) {
    this.defaultTheme = defaultTheme;
  }

  public final boolean ignoresNumberingInCrossReference() {
    // Read from the theme configuration and false when unset.
    return getConfigBoolean("ignore_numbering_in_cross_reference", false);
  }

  @Override
  public JsonObject toJson(JsonMode mode) {
    JsonObject json = new JsonObject();
    json.putString("id", getId());
    json.putString("name", getDisplayName());

    // FORM mode returns raw ids and the locale for editing. Other modes return translated labels
    // and timestamps instead.
    if (mode == JsonMode.FORM) {
      json.putEnum("type", getType());
      json.putString("darkTheme", getStringAttribute("R_DARK_THEME_ID"));
      json.putString("css", getStringAttribute("R_CSS_ID"));
      json.putString("webFont", getStringAttribute("R_WEB_FONT_ID"));
      json.putLocale("locale", locale);
      json.putString("description", description);
    } else {
      json.putString("type", I18n.translate("label." + getType().toString().toLowerCase()));
      json.putString("locale", AppUtils.getLocaleDisplayName(locale));
      json.putLong("createTime", getCreateTimeInMillis());
      json.putLong("updateTime", getUpdateTimeInMillis());
    }

    // Mode is omitted for PDF themes, for which getMode would return null.
    if (!isPdf()) {
      json.putEnum("mode", getMode());
    }

    return json;
  }

}
