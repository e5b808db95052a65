/*
 * Builds the HTML page that shows one web page, either for live web viewing or for static HTML
 * export. The constructors fix the mode: a given export type, WEB with the library found by the
 * resolver plus a preview flag, or HTML with a given library. buildPage adds scripts and styles,
 * the module, favicon and logo. It then builds client options with page and library data, plus the
 * current user outside HTML export, and starts the page controller with them. Any failure is
 * logged and rethrown wrapped in a RuntimeException.
 */
package com.zensario.wp.view;

import com.zensario.ModuleType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.base.web.LogoHelper;
import com.zensario.book.domain.ExportType;
import com.zensario.book.export.html.HtmlResourceExporter;
import com.zensario.book.page.WebPage;
import com.zensario.html.Web;
import com.zensario.html.layout.FaviconHelper;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.library.LibraryResolver;
import com.zensario.webpage.WebPageRenderer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WebPageView {
    private static final Logger LOG = Logger.getLogger(WebPageView.class.getName());
    private final WebPage page;
    /**
     * Stays null with the first constructor or when the resolver finds none, in which case library
     * scripts and JSON fields are skipped.
     */
    private Library library;
    private final ExportType exportType;

    /**
     * Only the resolver constructor sets this, so it is false otherwise.
     */
    private boolean preview;

    public WebPageView(WebPage page, ExportType exportType) {
        this.page = page;
        this.exportType = exportType;
    }

    public WebPageView(WebPage page, LibraryResolver resolver, boolean preview) {
        this.page = page;
        this.library = resolver.findLibraryForPage(page);
        this.exportType = ExportType.WEB;
        this.preview = preview;
    }

    public WebPageView(WebPage page, Library library) {
        this.page = page;
        this.library = library;
        this.exportType = ExportType.HTML;
    }

    public final Page buildPage(HtmlResourceExporter exporter) {
        try {
            Page webPage = new Page(page.getName(), page.getLocale()).enableAnalytics();

            // 设置Url改写器
            webPage.setUrlRewriter(exporter);

            // 添加脚本与样式
            if (exportType == ExportType.HTML) {
                // HTML export references assets by relative paths under resource/, not through the
                // web bundles used for live viewing.
                webPage.addScript("resource/script/web.js");
                webPage.addScript("resource/script/librarysearch.js");

                webPage.addScript("resource/script/wp.js");
                webPage.addScript("resource/script/html.js");
                webPage.addScript("resource/script/html_i18n.js");
                webPage.addScript("resource/script/html_color.js");
                if (library != null) {
                    // Library search helpers for export are added only when the page belongs to a
                    // library.
                    webPage.addScript("resource/script/html_library.js");
                }
            } else {
                webPage.addWebScripts(
                        Web.WEB,
                        Web.VIDEO,
                        Web.LIBRARYSEARCH,
                        Web.WP);
            }

            if (exportType == ExportType.HTML) {
                webPage.addStyle("resource/style/web.css");
                webPage.addStyle("resource/style/wp.css");
            } else {
                webPage.addWebStyles(Web.WEB, Web.VIDEO, Web.WP);
            }

            webPage.applyModuleForLibrary(ModuleType.WP, library);

            new FaviconHelper(exportType).setFavicon(webPage, library);

            // These options go to the client controller in the init script below.
            final JsonObject jsonObject = ModuleType.WP.createOption(exportType);
            LogoHelper.writeLogo(exportType, library, jsonObject);

            jsonObject.putString("id", page.getId());
            jsonObject.putString("name", page.getName());
            jsonObject.putBoolean("preview", preview);

            if (library != null) {
                jsonObject.putString("libraryId", library.getId());
                jsonObject.putString("libraryName", library.getName());
            }

            // Exported HTML carries no user data; live pages include the signed-in user and
            // whether they may edit.
            if (exportType != ExportType.HTML) {
                final User user = RequestContext.getUser();
                if (user != null) {
                    final JsonObject userJson = user.toJson(JsonMode.SIMPLE);
                    userJson.putBoolean("editable", user.isEditor());
                    jsonObject.putValue("user", userJson);
                }
            }

            WebPageRenderer.putMainPage(webPage, jsonObject, page, null, exportType);
            // %s is filled with the option JSON assembled above.
            webPage.addFormattedScript("Applications.init(() => new WebPageController(), %s);", jsonObject);

            return webPage;
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, t.toString(), t);
            throw new RuntimeException(t);
        }
    }

}
