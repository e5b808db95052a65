/*
 * Supplies data for building several books at once. load, blocked when file export is disabled,
 * lists the web and PDF themes and layouts. get describes one book with its id, type, title and
 * per-format theme and layout attribute ids. candidates calls get for each comma-separated id and
 * keeps the non-null results.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.layout.PdfPageLayout;
import com.zensario.book.webviewer.style.WebViewerLayout;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.theme.Theme;
import com.zensario.theme.ThemeType;

public class BuildAllController extends BaseController {

    @AccessControl2(roles = {Role.WRITER})
    public ViewResult load() {
        if(Preference.DISABLE_FILE_EXPORT.getBoolean()) {
            throw ErrorType.ERROR_401.newException();
        }
        JsonObject data = new JsonObject();
        data.putValue("webThemes", Theme.listByType(ThemeType.WEB));
        data.putValue("webLayouts", WebViewerLayout.listAll());
        data.putValue("pdfThemes", Theme.listByType(ThemeType.PDF));
        data.putValue("pdfLayouts", PdfPageLayout.listAll());

        return new ViewResult("BuildAll", data);
    }

    @AccessControl2(roles = {Role.WRITER})
    public JsonObject get(User currentUser, String bookId) {
        Book book = BookUtils.findBookById(bookId);
        // Returns null instead of throwing for a missing book or one the user can neither access
        // nor edit, so candidates can drop it quietly.
        if(book == null || !(book.canAccess(currentUser) || book.canEdit(currentUser))) {
            return null;
        }
        JsonObject data = new JsonObject();
        data.putString("id", book.getId());
        data.putEnum("type", book.getType());
        data.putString("title", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
        // Each format's chosen theme or layout is read from a separate string attribute of the
        // book.
        data.putString("pdfTheme", book.getStringAttribute("R_PDF_THEME_ID"));
        data.putString("pdfLayout", book.getStringAttribute("R_PDF_PAGE_LAYOUT_ID"));
        data.putString("epubTheme", book.getStringAttribute("R_EPUB_THEME_ID"));
        data.putString("htmlTheme", book.getStringAttribute("R_HTML_THEME_ID"));
        data.putString("htmlLayout", book.getStringAttribute("R_HTML_VIEWER_LAYOUT_ID"));
        data.putString("wordTheme", book.getStringAttribute("R_WORD_THEME_ID"));
        return data;
    }

    @AccessControl2(roles = {Role.WRITER})
    public JsonArray candidates(User currentUser, JsonObject data) {
        JsonArray rslt = new JsonArray();
        String key;
        if((key = data.getString("key")) != null) {
            // Example: key "a,b,c" gives up to three entries, and ids aren't trimmed, so "a, b"
            // looks up " b".
            for(String bookId : key.split(",")) {
                JsonObject book;
                if((book = get(currentUser, bookId)) != null) {
                    rslt.addValue(book);
                }
            }
        }
        return rslt;
    }

}
