package com.zensario.html.layout;

import com.zensario.AppVersion;
import com.zensario.ModuleType;
import com.zensario.ai.domain.AIAssistant;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.LogoHelper;
import com.zensario.base.web.ScriptFiles;
import com.zensario.base.web.StyleFiles;
import com.zensario.base.web.WebSupport;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ExportType;
import com.zensario.book.export.html.HtmlResourceExporter;
import com.zensario.book.page.WebPage;
import com.zensario.book.page.WebPageType;
import com.zensario.book.webviewer.style.WebViewerLayout;
import com.zensario.color.ColorRegistry;
import com.zensario.color.ColorScheme;
import com.zensario.color.ColorType;
import com.zensario.crawler.OpenGraph;
import com.zensario.css.StyleSheetAssembler;
import com.zensario.css.UiStylesheet;
import com.zensario.html.Html;
import com.zensario.html.Web;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class Page extends Html {

    private final String title;
    private final Locale locale;
    private final Map<String, String> metaTags;
    private final List<NameValue> styles;
    private final List<NamedFlag> scripts;
    private String headHtml;
    private final Map<String, String> bodyAttributes;
    private OpenGraph openGraph;
    private String favicon;
    private HtmlResourceExporter urlRewriter;
    private XmlWriter builder;
    private boolean fallbackDisabled;
    private boolean analyticsEnabled = false;
    private String canonicalUrl;
    private StyleSheetAssembler moduleStyle;

    public Page(String title, Locale locale) {
        this.metaTags = new LinkedHashMap<>();
        this.styles = new ArrayList<>();
        this.scripts = new ArrayList<>();
        this.bodyAttributes = new LinkedHashMap<>();

        this.title = title;
        this.locale = locale;
        // Every page starts with the viewport meta and the base UI stylesheet.
        this.addMeta("viewport", "width=device-width, initial-scale=1");
        this.addInlineStyle(new UiStylesheet().build());
    }

    /**
     * Omits the stylesheets and the unsupported browser notice from the output.
     *
     * @return this (chaining purpose)
     */
    public final Page disableFallback() {
        this.fallbackDisabled = true;
        return this;
    }

    /**
     * Enables Google Analytics on this page.
     *
     * @return this (chaining purpose)
     */
    public final Page enableAnalytics() {
        this.analyticsEnabled = true;
        return this;
    }

    public final void setUrlRewriter(HtmlResourceExporter rewriter) {
        this.urlRewriter = rewriter;
    }

    public final void setHeadHtml(String html) {
        this.headHtml = html;
    }

    public final void addMeta(String name, String content) {
        if (StringUtils.isBlank(name)) {
            throw new RuntimeException("name_cannot_be_blank");
        }

        // Blank content is dropped silently, while a blank name throws.
        if (StringUtils.isNotBlank(content)) {
            this.metaTags.put(name, content);
        }
    }

    private void addThemeColor(ColorScheme scheme) {
        // Shade 600 of the theme scheme becomes the browser theme color.
        this.addMeta("theme-color", scheme.getShade(600));
    }

    public final void addStyle(String url) {
        if (StringUtils.isBlank(url)) {
            return;
        }

        // Local style URLs get the release label as a query string, so a new release bypasses
        // cached files.
        if (url.startsWith("/resource/style/")) {
            url += "?" + AppVersion.getReleaseLabel();
        }

        this.styles.add(new NameValue(url, null));
    }

    public final void addInlineStyle(String css) {
        if (StringUtils.isBlank(css)) {
            return;
        }

        // Rewriting applies only to styles added after setUrlRewriter; the constructor's
        // stylesheet is never rewritten.
        if (this.urlRewriter != null) {
            css = this.urlRewriter.rewriteCssUrls(css);
        }

        this.styles.add(new NameValue(null, css));
    }

    public final void addWebStyles(Web... viewers) {
        // Production serves one bundled file per viewer; otherwise each source file is linked
        // separately.
        if (AppUtils.isProduction()) {
            for (Web viewer : viewers) {
                this.addStyle("/resource/style/" + viewer.getId() + ".css");
            }
        } else {
            try {
                StyleFiles styleFiles = new StyleFiles();

                for (File styleFile : styleFiles.listStyleFiles(viewers)) {
                    this.addStyle("/resource/style/" + styleFile.getName());
                }
            } catch (IOException exc) {
                throw new RuntimeException(exc);
            }
        }
    }

    /**
     * Applies a module with theme color assembly
     * based on the default theme and accent colors.
     *
     * @param module the module identifier
     */
    public final void applyModule(ModuleType module) {
        // A null export type is passed because no book is involved.
        this.moduleStyle = new StyleSheetAssembler(module, null);
        ColorScheme theme = ColorType.get();
        ColorScheme accent = ColorType.getAccent();
        this.moduleStyle.setColors(theme, accent);
        this.moduleStyle.getSheets().forEach(
                sheet -> this.addInlineStyle(sheet.build()));
        this.addThemeColor(theme);
    }

    /**
     * Applies a module with theme color assembly
     * based on the default theme and accent colors.
     *
     * @param module    the module identifier
     * @param assistant available assistant
     */
    public final void applyModuleWithAssistant(ModuleType module, AIAssistant assistant) {
        this.moduleStyle = new StyleSheetAssembler(module, null);
        ColorScheme theme = ColorType.get();
        ColorScheme accent = ColorType.getAccent();
        this.moduleStyle.setColors(theme, accent);
        // Same as applyModule except the assistant is added before the sheets are built.
        this.moduleStyle.addAssistant(assistant);
        this.moduleStyle.getSheets().forEach(
                sheet -> this.addInlineStyle(sheet.build()));
        this.addThemeColor(theme);
    }

    /**
     * Applies a module for a book with theme color assembly
     * based on the book's interface colors.
     * Uses the html viewer layout for html export type,
     * and the web viewer layout for other export types.
     *
     * @param module the module identifier
     * @param book   the book
     * @param type   export type used for getting the book colors
     */
    public final void applyModuleForBook(ModuleType module, Book book, ExportType type) {
        this.applyModuleForBookAndLibrary(module, book, null, type);
    }

    /**
     * Applies a module for a library with theme color assembly
     * based on the library's interface colors.
     *
     * @param module  the module identifier
     * @param library the library
     */
    public final void applyModuleForLibrary(ModuleType module, Library library) {
        this.applyModuleForBookAndLibrary(module, null, library, ExportType.WEB);
    }

    /**
     * Applies a module for a book and a library with theme color assembly
     * based on the interface colors of the book and the library (library colors take precedence).
     * Uses the html viewer layout for html export type,
     * and the web viewer layout for other export types.
     *
     * @param module  the module identifier
     * @param book    the book
     * @param library the library
     * @param type    export type used for getting the book colors
     */
    public final void applyModuleForBookAndLibrary(
            ModuleType module, Book book, Library library, ExportType type) {
        // Library and book may each be null; the assembler is handed both as given.
        this.moduleStyle = new StyleSheetAssembler(module, type);
        this.moduleStyle.addLibrary(library);
        this.moduleStyle.addBook(book);
        // dynamic colors
        ColorScheme theme = ColorType.get();
        ColorScheme accent = ColorType.getAccent();

        // get book customized colors
        if (book != null) {
            // Blogs and videos store colors as book properties; other books store them in the
            // layout options.
            if (book.isBlog() || book.isVideo()) {
                String color;

                if (StringUtils.isNotBlank(color
                        = book.getConfigString("theme_color", null))) {
                    theme = ColorRegistry.getScheme(color);
                }

                if (StringUtils.isNotBlank(color
                        = book.getConfigString("accent_color", null))) {
                    accent = ColorRegistry.getScheme(color);
                }
            } else {
                WebViewerLayout layout;
                // HTML export reads the HTML viewer layout; any other type reads the web viewer
                // layout.
                if ((layout = (type == ExportType.HTML
                        ? book.getHtmlViewerLayout()
                        : book.getWebViewerLayout())) != null) {
                    // extract book colours from the layout
                    String color;
                    JsonObject options = layout.getLayoutOptions();

                    if (StringUtils.isNotBlank(color = options.getString("theme_color"))) {
                        theme = ColorRegistry.getScheme(color);
                    }

                    if (StringUtils.isNotBlank(color = options.getString("accent_color"))) {
                        accent = ColorRegistry.getScheme(color);
                    }
                }
            }

        }

        // custom library theme color
        if (library != null) {
            ColorScheme customColor;

            if ((customColor = library.getThemeColor()) != null) {
                theme = customColor;
            }

            if ((customColor = library.getAccentColor()) != null) {
                accent = customColor;
            }
        }

        // assemble colors
        this.moduleStyle.setColors(theme, accent);
        // Sheets are added as inline styles in assembler order after the base stylesheet.
        this.moduleStyle.getSheets().forEach(
                sheet -> this.addInlineStyle(sheet.build()));
        // add theme color meta tag
        this.addThemeColor(theme);
    }

    public final void addScript(String script) {
        if (StringUtils.isBlank(script)) {
            throw new RuntimeException("script_file_cannot_be_blank");
        }

        // Versioned like styles so a new release bypasses cached script files.
        if (script.startsWith("/resource/script/")
                || script.startsWith("/resource/monaco_editor/")
                || script.startsWith("/resource/other/")) {
            script += "?" + AppVersion.getReleaseLabel();
        }

        // Scripts added here are never async.
        this.scripts.add(new NamedFlag(script, null, false));
    }

    public final void addInlineScript(final String code) {
        if (StringUtils.isBlank(code)) {
            throw new RuntimeException("script_code_cannot_be_blank");
        }

        this.scripts.add(new NamedFlag(null, code, false));
    }

    /**
     * Adds an inline script formatted with the given JSON object,
     * after the module's colors were written into it.
     *
     * @param script a format string with one %s that receives the JSON
     * @param values the values as a JSON object, or null for an empty object
     */
    public final void addFormattedScript(String script, JsonObject values) {
        // Colors are written only when a module was applied earlier; otherwise the values pass
        // through unchanged.
        if (values != null && this.moduleStyle != null) {
            this.moduleStyle.writeColors(values);
        }

        // The format string must hold exactly one %s; a null values object becomes "{}".
        this.addInlineScript(String.format(script,
                values == null ? "{}" : values.render()));
    }

    public final void addWebScripts(Web... viewers) {
        if (AppUtils.isProduction()) {
            for (Web viewer : viewers) {
                this.addScript("/resource/script/" + viewer.getId() + ".js");
            }
        } else {
            try {
                ScriptFiles scriptFiles = new ScriptFiles();

                for (String source : scriptFiles.listScriptNames(viewers)) {
                    // Development scripts are served individually with the ".js" text removed from
                    // the name.
                    this.addScript("/r/javascript/get/" + source.replaceAll("\\.js", ""));
                }
            } catch (IOException exc) {
                throw new RuntimeException(exc);
            }
        }
    }

    public final void addBodyAttribute(String name, String value) {
        if (StringUtils.isBlank(name)) {
            throw new RuntimeException("name_cannot_be_blank");
        }

        // A repeated name appends with a space, e.g. class "a" then "b" gives "a b".
        if (this.bodyAttributes.containsKey(name)) {
            this.bodyAttributes.put(name, this.bodyAttributes.get(name) + " " + value);
        } else {
            this.bodyAttributes.put(name, value);
        }
    }

    public final void setOpenGraph(OpenGraph openGraph) {
        this.openGraph = openGraph;
    }

    public String getFavicon() {
        if (this.favicon == null) {
            // Without an explicit favicon, falls back to the web export favicon on every call.
            new LogoHelper();
            return LogoHelper.getFavicon(ExportType.WEB);
        } else {
            return this.favicon;
        }
    }

    public final void setFavicon(String favicon) {
        this.favicon = favicon;
    }

    /**
     * Custom body content
     *
     * @param customizer consumer with a xml writer
     */
    public final void customize(Consumer<XmlWriter> customizer) {
        // The body writer is created lazily and shared across calls, so customizers add up in call
        // order.
        if (this.builder == null) {
            this.builder = new XmlWriter();
        }

        customizer.accept(this.builder);
    }

    /**
     * Sets the canonical URL for search engines.
     *
     * @param url the canonical URL
     */
    public final void setCanonicalUrl(String url) {
        this.canonicalUrl = url;
    }

    @Override
    public final String render() {
        XmlWriter builder = new XmlWriter();
        builder.appendText("<!DOCTYPE html>\n");
        final String lang = I18n.translate("lang");
        // The document language comes from the locale when set; the class always uses the
        // translated "lang" value.
        builder.openTag("html", "lang", this.locale != null
                ? this.locale.toLanguageTag() : lang, "class", lang);
        builder.openTag("head");

        // google analytics
        if (this.analyticsEnabled) {
            new WebSupport();
            String gaId = Preference.GOOGLE_ANALYTICS_TRACKING_ID.getString();
            // Blank tracking id writes nothing even when analytics is enabled.
            builder.appendText(StringUtils.isBlank(gaId)
                    ? "" : "<script async src=\"https://www.googletagmanager.com/gtag/js?id="
                    + gaId
                    + "\"></script>\n"
                    + "<script>"
                    + "window.dataLayer = window.dataLayer || [];"
                    + "function gtag(){dataLayer.push(arguments);}"
                    + "gtag('js', new Date());"
                    + "gtag('config', '" + gaId + "');"
                    + "</script>");
        }

        // meta tags
        builder.openTag("meta", "charset", "UTF-8");

        for (Map.Entry<String, String> tag : metaTags.entrySet()) {
            builder.openTag("meta", "name", tag.getKey(), "content", tag.getValue());
        }

        // Open Graph tags
        if (this.openGraph != null) {
            this.openGraph.renderTo(builder);
        }

        builder.openTag("title", "data-title", title
        ).appendText(title).openTag("/title");
        builder.emptyTag("link", "rel", "shortcut icon",
                "href", this.getFavicon());

        // support for canonical URLs
        if (this.canonicalUrl != null) {
            builder.emptyTag("link", "rel", "canonical", "href", this.canonicalUrl);
        }

        // stylesheets, including the configured app stylesheet
        if (!this.fallbackDisabled) {
            WebPage app;

            // The app stylesheet is appended during render, so each render call adds it again to
            // styles.
            if (Preference.APP_CSS.configured()
                    && (app = WebPage.findById(Preference.APP_CSS.getString())) != null) {
                if (app.getType() == WebPageType.CSS) {
                    this.styles.add(new NameValue(null, app.getCss()));
                }
            }

            for (NameValue style : styles) {
                if (style.name != null) {
                    builder.openTag("link", "rel", "stylesheet", "href", style.name);
                } else {
                    builder.openTag("style").appendText(style.value).openTag("/style");
                }
            }
        }

        if (this.headHtml != null) {
            builder.appendText(this.headHtml);
        }

        builder.openTag("/head");
        // body attributes
        Object[] bodyTag = new String[1 + (this.bodyAttributes.size() << 1)];
        int index = 0;
        bodyTag[index++] = "body";

        for (Map.Entry<String, String> attr : this.bodyAttributes.entrySet()) {
            bodyTag[index++] = attr.getKey();
            bodyTag[index++] = attr.getValue();
        }

        builder.openTag(bodyTag);

        if (this.builder != null) {
            builder.appendText(this.builder.toString());
        }

        // configured app script
        WebPage app;
        // A system property can suppress the app script; like the stylesheet, it is appended to
        // scripts on each render.
        if (Preference.APP_JS.configured()
                && !"true".equals(System.getProperty("3rabbitz.disable_app_js"))
                && (app = WebPage.findById(Preference.APP_JS.getString())) != null
                && app.getType() == WebPageType.JAVASCRIPT) {
            this.scripts.add(new NamedFlag(null, app.getHtml(), false));
        }

        for (NamedFlag script : scripts) {
            if (script.name != null) {
                builder.openTag("script",
                        "async", script.enabled ? "async" : null, "src", script.name).openTag("/script");
            } else {
                builder.openTag("script").appendText(script.value).openTag("/script");
            }
        }

        // unsupported browser notice
        if (!this.fallbackDisabled) {
            builder.openTag("script");
            builder.appendText(String.format("if (!window.fetch) { "
                    + "document.body.classList.add(\"unsupported_web_browser\"); "
                    + "document.body.innerHTML = \"<div><p>%s</p><ul><li><a href='https://www.google.com/chrome'>%s</a></li><li><a href='https://www.microsoft.com/edge'>%s</a></li></ul></div>\"};",
                    I18n.translate("label.unsupported_web_browser"),
                    I18n.translate("label.download_chrome"),
                    I18n.translate("label.download_edge")));
            builder.openTag("/script");
        }

        builder.openTag("/body");
        builder.openTag("/html");
        return builder.toString();
    }
}
