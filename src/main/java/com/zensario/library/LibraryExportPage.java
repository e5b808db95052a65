/*
 * Builds a library's main page, either for the live site or for a static HTML export. The export
 * type drives most steps. HTML gets stylesheet and script paths under resource/, a search script
 * for each accessible document, and no analytics, chatbot, session, keepLibrary or user data.
 * Other types get the bundled web resources plus those extras. All settings go into one JSON
 * options object, which the final script passes to a LibraryController. That object includes the
 * main page options from MainPageOptions, a filtered document list and the footer page.
 */
package com.zensario.library;

import com.zensario.ModuleType;
import com.zensario.ai.domain.AIAssistant;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.web.LogoHelper;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.DocumentType;
import com.zensario.book.domain.ExportType;
import com.zensario.book.export.html.HtmlResourceExporter;
import com.zensario.html.Web;
import com.zensario.html.layout.FaviconHelper;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;
import com.zensario.webpage.WebPageRenderer;

import org.apache.commons.lang3.StringUtils;

public final class LibraryExportPage {

    private final Library library;
    private final ExportType exportType;
    /**
     * This is read once from the library at construction. When it is null, no chatbot styles,
     * scripts or options are added.
     */
    private final AIAssistant chatbot;

    public LibraryExportPage(Library library, ExportType exportType) {
        this.library = library;
        this.exportType = exportType;
        this.chatbot = library.getChatbot();
    }

    public final Page buildPage(HtmlResourceExporter resourceExporter) {
        try {
            Page page = new Page(library.getName(), library.getLocale());
            // Analytics stays off for static HTML exports.
            if (exportType != ExportType.HTML) {
                page.enableAnalytics();
            }
            // The resource exporter becomes the page's URL rewriter in both export modes.
            page.setUrlRewriter(resourceExporter);
            // Static HTML exports list their stylesheets as paths under resource/style instead of
            // using the bundled web styles.
            if (exportType == ExportType.HTML) {
                page.addStyle("resource/style/web.css");
                page.addStyle("resource/style/content.css");
                page.addStyle("resource/style/wv.css");
                page.addStyle("resource/style/librarysearch.css");
                page.addStyle("resource/style/wp.css");
            } else {
                page.addWebStyles(Web.WEB, Web.DOC, Web.CONTENT, Web.WV, Web.LIBRARYSEARCH, Web.WP);
                if (chatbot != null) {
                    page.addWebStyles(Web.CHATBOT);
                }
            }
            page.applyModuleForLibrary(ModuleType.LIBRARY, library);
            if (exportType == ExportType.HTML) {
                page.addScript("resource/script/web.js");
                page.addScript("resource/script/content.js");
                page.addScript("resource/script/wv.js");
                page.addScript("resource/script/librarysearch.js");
                page.addScript("resource/script/wp.js");
                page.addScript("resource/script/html.js");
                page.addScript("resource/script/html_i18n.js");
                page.addScript("resource/script/html_color.js");
                // The current request user filters which items get a search script. Items the user
                // cannot access, or that have no book, are skipped.
                User user = RequestContext.getUser();
                for (LibraryItem item : library.getAllItems()) {
                    if (!item.canAccess(user)) continue;
                    Book book = item.getBook();
                    if (book == null) continue;
                    // Only books and articles get a search script, named after the holder's source
                    // id. For example, source id abc yields resource/script/html_search_abc.js.
                    if (book.isBook() || book.isArticle()) {
                        page.addScript(String.format("resource/script/html_search_%s.js", item.getBookHolder().getSourceId()));
                    }
                }
                // The library script is added after all of the per-document search scripts.
                page.addScript("resource/script/html_library.js");
            } else {
                page.addWebScripts(Web.WEB, Web.CONTENT, Web.DOC, Web.WV, Web.LIBRARYSEARCH, Web.WP);
                if (chatbot != null) {
                    page.addWebScripts(Web.CHATBOT);
                }
            }
            new FaviconHelper(exportType).setFavicon(page, library);

            JsonObject options = ModuleType.LIBRARY.createOption(exportType);
            // Both id and libraryId carry the library id.
            options.putEnum("exportType", exportType);
            options.putString("id", library.getId());
            options.putString("libraryId", library.getId());

            // When logo_url is missing or blank, logoHref is left out of the options.
            String logoHref = library.getConfigString("logo_url", null);
            if (StringUtils.isNotBlank(logoHref)) {
                options.putString("logoHref", logoHref);
            }
            options.putBoolean("showSidebar", library.isShowSidebar());
            options.putBoolean("hideDocumentsWithoutSearchResults", library.isHideDocumentsWithoutSearchResults());
            options.putBoolean("hideSearchInTop", library.isHideSearchInTop());
            options.putBoolean("openInNew", library.isOpenLinkInNewWindow());
            // A new random hex session id is generated on every page build that includes a
            // chatbot.
            if (exportType != ExportType.HTML && chatbot != null) {
                options.putValue("chatbot", chatbot.toJson(JsonMode.WEB));
                options.putString("sessionId", AppUtils.generateRandomHex());
            }
            if (exportType != ExportType.HTML) {
                options.putBoolean("keepLibrary", library.isKeepLibrary());
            }
            LogoHelper.writeLogo(exportType, library, options);

            // The main page options are nested under the page key.
            JsonObject pageOption = new MainPageOptions(page, library, exportType).buildOptions();
            options.putValue("page", pageOption);

            // Only books, articles and blogs are listed, and any other document type is dropped.
            // Each entry holds the source id, the type, and a plain-text title with markdown
            // removed.
            options.putArray("documents", option -> {
                for (var item : library.getDocuments(exportType)) {
                    DocumentType type = item.getBook().getType();
                    if (type == DocumentType.BOOK || type == DocumentType.ARTICLE || type == DocumentType.BLOG) {
                        option.addObject(it -> {
                            Book book = item.getBook();
                            it.putString("id", item.getSourceId());
                            it.putEnum("type", book.getType());
                            String title = book.formatTitle(new TextMode[]{TextMode.PLAIN_TITLE, TextMode.REMOVE_MD});
                            it.putString("title", title);
                        });
                    }
                }
            });

            // User data is added only for non-HTML exports and only when the request has a user.
            // The editable flag comes from isEditor.
            if (exportType != ExportType.HTML) {
                User user = RequestContext.getUser();
                if (user != null) {
                    JsonObject userOption = user.toJson(JsonMode.SIMPLE);
                    userOption.putBoolean("editable", user.isEditor());
                    options.putValue("user", userOption);
                }
            }

            // The footer page id is read from the library's R_FOOTER_PAGE_ID attribute and handed
            // to WebPageRenderer together with the page and the options.
            String footerPageId = library.getStringAttribute("R_FOOTER_PAGE_ID");
            WebPageRenderer.putFooterPage(page, options, footerPageId);

            // This runs last so that the serialized options contain every key set above.
            page.addFormattedScript("Applications.init(() => new LibraryController(), %s);", options);
            return page;
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }
}
