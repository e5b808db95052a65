/*
 * Serves a book's index in two forms to writers who own or collaborate on the book. preview
 * returns a full HTML page whose script starts a client-side IndexPreviewer with the book's id and
 * title. get returns the index itself as a JSON array built by IndexBuilder. Both take the book id
 * from path segment 2.
 */
package com.zensario.book.controller;

import com.zensario.ModuleType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.web.WebUtils;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.index.IndexBuilder;
import com.zensario.editor.controller.EditorAccessHandler;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonObject;

public class IndexController extends BaseController {

    @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class,
        accessTypes = { AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR })
    public void preview() {
        Book book = BookUtils.findBookById(pathSegment(2));

        // The page title is the translated index label, then " - ", then the book title with
        // markdown removed.
        Page page = new Page(String.format("%s - %s", I18n.translate("label.index"),
            book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD)), book.getLocale());

        page.addWebStyles(Web.WEB, Web.DOC);
        page.addWebScripts(Web.WEB, Web.DOC);

        JsonObject options = ModuleType.INDEX.createOption();
        options.putString("id", book.getId());
        // Unlike the page title, the title passed to the script keeps markdown rendered as HTML.
        options.putString("title", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));

        // The options JSON is written into the script text in place of %s, becoming the
        // previewer's constructor argument.
        page.addFormattedScript("Applications.init(() => new IndexPreviewer(%s));", options);

        WebUtils.writePage(response, page);
    }

    @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class,
        accessTypes = { AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR })
    public void get() {
        Book book = BookUtils.findBookById(pathSegment(2));

        // The book is wrapped in a BookHolder, and the index is built for each request.
        writeJson(new IndexBuilder().toJsonArray(new BookHolder(book)));
    }
}
