/*
 * Serves the editor and writer screens for managing libraries, and anonymous JSON lookups of the
 * documents a library exposes for search. The load, view, create and update methods build payloads
 * for named views, and save, remove, copy and addDocumentForSearch are transactional changes; all
 * but addDocumentForSearch are limited to POST. The published-documents target
 * (DocumentTarget.PUBLISHED) is stored as a DOCUMENT access grant between its string form and the
 * library id. addDocumentForSearch writes that grant, and getDocuments and getDocumentsForSearch
 * read it back.
 */
package com.zensario.library.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.DocumentTarget;
import com.zensario.book.page.WebPage;
import com.zensario.book.page.WebPageType;
import com.zensario.book.webviewer.style.WebViewerLayout;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.theme.Gap;
import com.zensario.theme.Size;
import com.zensario.theme.Theme;
import com.zensario.theme.ThemeType;
import com.zensario.util.AppUtils;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class LibraryController extends BaseController {


    private static final Logger logger = Logger.getLogger(LibraryController.class.getName());

    @AccessControl2(roles = {Role.EDITOR, Role.WRITER})
    public ViewResult load() {
        // Every library is listed in ascending R_NAME order, serialized in the simple JSON mode
        // for the "Libraries" view.
        return new ViewResult("Libraries", ModelQueries.toJsonArray(Library.class, OrderBy.asc("R_NAME"), JsonMode.SIMPLE));
    }

    /**
     * Builds a lightweight list holding only the name and id of each library, in the same name
     * order as load.
     */
    public JsonArray all() {
        return JsonConverter.buildArray(a -> ModelQueries.forEach(Library.class, OrderBy.asc("R_NAME"), l -> a.addObject(o -> {
            o.putString("name", l.getName());
            o.putString("id", l.getId());
        })));
    }

    @AccessControl2(roles = {Role.EDITOR, Role.WRITER})
    public ViewResult view(User user, Library library) {
        final JsonObject o = new JsonObject();
        // The disableFileExport flag is read from a global preference, not from the library, so it
        // is the same for every library.
        o.putBoolean("disableFileExport", Preference.DISABLE_FILE_EXPORT.getBoolean());
        o.putValue("library", library.toJsonForExport(null, JsonMode.VIEW));
        // Editors can always edit. Writers can edit only when the ALLOW_WRITER_TO_EDIT_LIBRARY
        // preference is on, because the annotation admits just these two roles.
        o.putBoolean("editable", user.hasRole(Role.EDITOR) || Preference.ALLOW_WRITER_TO_EDIT_LIBRARY.getBoolean());
        return new ViewResult("Library", o);
    }

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult create() {
        // Reuses the form builder with a null library, so the payload has no "library" key and the
        // form opens empty.
        return update(null);
    }

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult update(Library library) {
        final JsonObject o = new JsonObject();
        // The library is null only on the create path; the option lists below are sent in both
        // cases.
        if (library != null) {
            o.putValue("library", library.toJsonForExport(null, JsonMode.FORM));
        }
        o.putString("linkPrefix", AppUtils.getPublishingUrl());
        o.putValue("themes", Theme.listByType(ThemeType.WEB));
        o.putValue("layouts", WebViewerLayout.listAll());
        o.putValue("layouts", WebViewerLayout.listAll());
        // Collects the CSS web pages as dropdown entries for the "csses" select, skipping any page
        // whose type is not CSS.
        o.putArray("csses", a -> WebPage.findByType(WebPageType.CSS).forEach(p -> {
            if (p.getType() == WebPageType.CSS) {
                a.addValue(p.toJson(JsonMode.DROPDOWN));
            }
        }));
        o.putValue("sizes", Size.getValues());
        o.putValue("gaps", Gap.getValues());
        o.putValue("pages", WebPage.getPagesArray());
        return new ViewResult("LibraryForm", o);
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR, method = HttpMethod.POST)
    public JsonObject save(JsonObject o) {
        final String id = o.getString("id");
        // A blank id such as "" or "  " starts a new Library; any other value loads the existing
        // one by id.
        final Library library = StringUtils.isBlank(id) ? new Library() : Library.findById(id);
        library.setName(o.getString("name"));
        library.setLocale(o.getLocale());
        library.setDescription(o.getString("description"));
        // Theme, layout, CSS, chatbot and the main and footer pages are stored as raw id
        // attributes, taken as strings straight from the request.
        library.setAttribute("R_CHATBOT_ID", o.getString("chatbot"));
        library.setAttribute("R_WEB_THEME_ID", o.getString("theme"));
        library.setAttribute("R_WEB_VIEWER_LAYOUT_ID", o.getString("layout"));
        library.setAttribute("R_CSS_ID", o.getString("css"));
        library.setAttribute("R_MAIN_PAGE_ID", o.getString("mainPage"));
        library.setAttribute("R_FOOTER_PAGE_ID", o.getString("footerPage"));
        // setConfig takes alternating key and value arguments. Flags come from isTrue and text
        // settings from getString, so each key's type follows the request field that feeds it.
        library.setConfig("show_sidebar", o.isTrue("showSidebar"),
                "disable_submenu_open_on_mouseover", o.isTrue("disableSubmenuOpenOnMouseover"),
                "create_file_with_scheduler", o.isTrue("createFileWithScheduler"),
                "open_link_in_new_window", o.isTrue("openLinkInNewWindow"),
                "hide_logo", o.isTrue("hideLogo"),
                "theme_color", o.getString("themeColor"),
                "accent_color", o.getString("accentColor"),
                "logo", o.getString("logo"),
                "logo_url", o.getString("logoUrl"),
                "favicon", o.getString("favicon"),
                "keep_library", o.isTrue("keepLibrary"),
                "disable_search_history_for_documents", o.isTrue("disableSearchHistoryForDocuments"),
                "hide_documents_without_search_results", o.isTrue("hideDocumentsWithoutSearchResults"),
                "hide_search_in_top", o.isTrue("hideSearchInTop"),
                "disable_access_of_crawler", o.isTrue("disableAccessOfCrawler"),
                "disable_access_of_public", o.isTrue("disableAccessOfPublic"),
                "hide_menu_descriptions", o.isTrue("hideMenuDescriptions"),
                "align", o.getString("align"),
                "height", o.getString("height"),
                "gap", o.getString("gap"));
        library.save();
        // The response is built after save, so it reflects the stored state of the library.
        return library.toJsonForExport(null, JsonMode.SIMPLE);
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR, method = HttpMethod.POST)
    public void remove(Library library) {
        // The library is deleted first, and the same in-memory object is then used to write the
        // log line.
        library.delete();
        logger.info("library(" + library + ")_removed_by_" + currentUser());
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR, method = HttpMethod.POST)
    public JsonObject copy(Library library) {
        // The original name is captured before copying so that it can be compared with the name
        // the copy ends up with.
        final String name = library.getName();
        final Library copied = library.copy();
        final JsonObject o = copied.toJson(JsonMode.SIMPLE);
        // The copy's name is checked for ending with the original name. If the original is
        // "Guide", a copy named "Copy of Guide" raises no flag, but a copy named "Copy of Gui"
        // makes the response carry nameTruncated=true.
        if (!copied.getName().endsWith(name)) {
            o.putBoolean("nameTruncated", true);
        }
        logger.info("library(" + library + ")_copied_by_" + currentUser());
        return o;
    }

    @AccessControl2(allowAnonymous = true)
    public JsonArray getDocuments(Library library) {
        // The annotation lets anonymous callers in, so this check is the only gate: a library that
        // is not publicly accessible answers 401.
        if (library.isPubliclyAccessible()) {
            // Keying by book id removes books that come from more than one source. Insertion order
            // does not matter, because the values are re-sorted by title below.
            final Map<String, Book> bookMap = new LinkedHashMap<>();
            // When the published target is granted to this library, every public book joins the
            // set.
            if (AccessControlHelper.hasAccessBetween(DocumentTarget.PUBLISHED.toString(), library.getId(), AccessControlType.DOCUMENT)) {
                BookUtils.listPublicBooks().forEach(b -> bookMap.put(b.getId(), b));
            }
            library.getDocumentsForSearch().forEach(b -> bookMap.put(b.getId(), b));
            // The fallback runs only when both sources are empty. It then takes all of the
            // library's books that are books, articles or blogs.
            if (bookMap.isEmpty()) {
                library.getAllBooks()
                        .stream()
                        .filter(b -> b.isBook() || b.isArticle() || b.isBlog())
                        .forEach(b -> bookMap.put(b.getId(), b));
            }
            JsonArray a = new JsonArray();
            bookMap.values()
                    .stream()
                    .sorted(Comparator.comparing(b -> b.formatTitle(TextMode.REMOVE_MD)))
                    .forEach(b -> a.addObject(o -> {
                        o.putString("id", b.getId());
                        o.putString("title", b.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
                    }));
            return a;
        } else {
            throw ErrorType.ERROR_401.newException();
        }
    }

    @AccessControl2(allowAnonymous = true)
    public JsonArray getDocumentsForSearch(Library library) {
        if (library.isPubliclyAccessible()) {
            final JsonArray a = new JsonArray();
            // The published target always comes first, and its checked state mirrors the stored
            // access grant.
            a.addObject(o -> {
                o.putEnum("id", DocumentTarget.PUBLISHED);
                o.putString("title", I18n.translate("label.document_target_published"));
                o.putBoolean("checked", AccessControlHelper.hasAccessBetween(DocumentTarget.PUBLISHED.toString(), library.getId(), AccessControlType.DOCUMENT));
            });
            // Each document configured for search follows, always marked checked, since the list
            // contains only granted documents.
            library.getDocumentsForSearch().forEach(o -> a.addObject(q -> {
                q.putString("id", o.getId());
                q.putString("title", o.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
                q.putBoolean("checked", true);
            }));
            return a;
        } else {
            throw ErrorType.ERROR_401.newException();
        }
    }

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public void addDocumentForSearch(Library library, String targetId, boolean value) {
        // A targetId equal to the PUBLISHED string is granted or revoked by plain string ids. Any
        // other id must resolve to a book, or the call ends in 404. In both branches value=true
        // grants and value=false revokes.
        if (DocumentTarget.PUBLISHED.toString().equals(targetId)) {
            if (value) {
                AccessControlHelper.grant(AccessControlType.DOCUMENT, targetId, library.getId());
            } else {
                AccessControlHelper.revoke(AccessControlType.DOCUMENT, targetId, library.getId());
            }
        } else {
            final Book book = BookUtils.findBookById(targetId);
            if (book == null) {
                throw ErrorType.ERROR_404.newException();
            }
            if (value) {
                AccessControlHelper.grant(AccessControlType.DOCUMENT, book, library);
            } else {
                AccessControlHelper.revoke(AccessControlType.DOCUMENT, book, library);
            }
        }
    }
}
