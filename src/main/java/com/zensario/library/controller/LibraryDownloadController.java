/*
 * Serves a library's download area, taking the library id from path segment 1. A library that is
 * not found gives 404, and an unpublished library gives 401 to anonymous callers. When segment 2
 * is "documents", it writes a JSON tree of the documents the caller may access, each with its
 * export files. Any other segment 2 renders the library's download HTML page.
 */
package com.zensario.library.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.ApiController;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.ExportType;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.library.LibraryDownloadPage;
import com.zensario.library.LibraryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ApiController
public class LibraryDownloadController extends BaseController {

    @AccessControl2(allowAnonymous = true)
    public void load(User user) {
        Library library = Library.findByIdAndRefresh(pathSegment(1), true);
        if (library == null) {
            throw ErrorType.ERROR_404.newException();
        }
        // Signed-in users pass this check even for unpublished libraries; their access is then
        // checked item by item through canAccessItem.
        if (user == null && library.getPublishing() == null) {
            throw ErrorType.ERROR_401.newException();
        }
        if ("documents".equals(pathSegment(2))) {
            // one web export holder per accessible book or article, listed with its export files
            final Map<String, BookHolder> holderMap = new HashMap<>();
            for (LibraryItem item : library.getAllItems()) {
                if (item.getType().supportDocument() && library.canAccessItem(item, user)) {
                    final Book book = item.getBook();
                    // The containsKey check keeps only the first item found for each book, so a
                    // book linked from several menu items appears once. Blogs are excluded here.
                    if (book != null && !holderMap.containsKey(book.getId()) && (book.isBook() || book.isArticle())) {
                        final BookHolder holder = item.bookHolderFor(ExportType.WEB);
                        // Items that have no WEB export holder are skipped, so their book can
                        // still be picked up from a later item.
                        if (holder != null) {
                            holderMap.put(book.getId(), holder);
                        }
                    }
                }
            }
            final List<BookHolder> holders = new ArrayList<>(holderMap.values());
            holders.sort(new LibraryTitleComparator());
            writeJsonArray(a -> holders.forEach(holder -> {
                final String documentId = holder.getBook().getId();
                final List<ExportFile> files = ExportFile.findAllByReference(documentId);
                // Documents with no export files are left out entirely rather than sent with an
                // empty children array.
                if (!files.isEmpty()) {
                    a.addObject(o -> {
                        o.putString("id", documentId);
                        o.putString("name", holder.getBook().formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                        o.putArray("children", children -> files.forEach(file -> {
                            final JsonObject fileJson = file.toJson(JsonMode.SIMPLE);
                            // Each file entry repeats its documentId, so a client can handle a
                            // child without looking at its parent node.
                            fileJson.putString("documentId", documentId);
                            children.addValue(fileJson);
                        }));
                    });
                }
            }));
        } else {
            WebUtils.writePage(response, new LibraryDownloadPage(library).buildPage());
        }
    }
}
