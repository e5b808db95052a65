/*
 * Handles n-gram text search across a writer's documents, suggestions for a book or a library, and
 * keyword search within a viewed document's chapters. find runs only when every selected
 * document's n-gram index is current; if any index is stale, find returns those documents under
 * "rebuild" instead of results, and rebuild builds the index for one book. Suggestions and chapter
 * searches also work for anonymous callers, subject to canAccessBook and ViewerAccessHandler.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.domain.SearchOption;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Model;
import com.zensario.search.ngram.BookSearcher;
import com.zensario.search.ngram.NgramBookSearch;
import com.zensario.search.ngram.NgramIndexCache;
import com.zensario.suggest.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class FindController extends BaseController {
    @AccessControl2(roles = Role.WRITER)
    public JsonObject load(User currentUser) {
        JsonObject json = new JsonObject();
        json.putInt("finderGroupSize", Preference.FINDER_GROUP_SIZE.getInt());
        // Only books, articles and blogs are offered, the same filter that find applies.
        json.putValue("documents", JsonConverter.toJsonArray(BookUtils.listBooksSortedByTitle(currentUser).stream().filter(b -> b.isBook() || b.isArticle() || b.isBlog()).collect(Collectors.toList())));
        return json;
    }

    @AccessControl2(roles = Role.WRITER)
    public JsonObject find(User currentUser, JsonObject body) {
        String query = body.getString("query");
        // A missing query, or an absent or empty documents list, is a 400.
        if (query == null) {
            throw ErrorType.ERROR_400.newException();
        }

        JsonArray documents = body.getArray("documents");
        if (documents == null || documents.isEmpty()) {
            throw ErrorType.ERROR_400.newException();
        }

        List<Book> books = BookUtils.listBooksSortedByTitle(currentUser).stream().filter(b -> b.isBook() || b.isArticle() || b.isBlog()).collect(Collectors.toList());
        Map<String, Book> bookMap = books.stream().collect(Collectors.toMap(Model::getId, b -> b));
        List<Book> selectedBooks = new ArrayList<>();
        List<Book> needsRebuild = new ArrayList<>();
        // Requested ids that are not among the caller's searchable documents are skipped silently,
        // so naming only such ids searches an empty set.
        body.forEachString("documents", id -> {
            Book book = bookMap.get(id);
            if (book != null) {
                selectedBooks.add(book);
                if (NgramIndexCache.getInstance().isStale(book)) {
                    needsRebuild.add(book);
                }
            }
        });

        // If any selected book's index is stale, no search runs at all.
        if (!needsRebuild.isEmpty()) {
            return new JsonObject("rebuild", JsonConverter.toJsonArray(needsRebuild));
        }

        // The n-gram hits are passed with the query and user to BookSearcher, which builds the
        // response.
        return new BookSearcher().searchBooks(query, NgramBookSearch.search(query, selectedBooks), currentUser);
    }

    @AccessControl2(roles = Role.WRITER)
    public JsonObject rebuild(Book book) {
        NgramIndexCache.getInstance().ensureBuilt(book);
        return new JsonObject("ok", Boolean.TRUE);
    }

    @AccessControl2(allowAnonymous = true)
    public JsonArray suggest(String uid) {
        Book book = BookUtils.findBookById(uid);
        if (book != null) {
            // An inaccessible book yields an empty array rather than an error.
            if (!canAccessBook(book)) {
                return new JsonArray();
            }

            return SuggestionProvider.getInstance().getSuggestions(book);
        }

        Library library = Library.findByIdAndRefresh(uid, true);
        if (library != null) {
            // The TreeMap merges suggestions from all accessible web documents of the library,
            // sorted by text. When two documents share a text, the code from the later one wins.
            Map<String, String> suggestions = new TreeMap<>();

            library.getDocuments(ExportType.WEB).stream().map(BookHolder::getBook).filter(this::canAccessBook).forEach(suggested -> {
                SuggestionProvider.getInstance().getSuggestions(suggested).forEachObject(obj -> {
                    suggestions.put(obj.getString("v"), obj.getString("code"));
                });
            });
            return JsonConverter.buildArray(array -> suggestions.forEach((k, v) -> array.addObject(obj -> {
                obj.putString("v", k);
                obj.putString("code", v);
            })));
        }

        return new JsonArray();
    }

    @AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
    public JsonObject chapterSearch(String id, JsonObject json) {
        BookHolder holder = BookHolder.create(id);
        String chapterId = json.getString("chapterId");
        String keyword = json.getString("keyword");
        JsonObject filter = json.getObject("filter");
        SearchOption filterOption = new SearchOption(filter);
        // The search always uses the WEB export type, whatever the holder was created with; a null
        // result becomes an empty object.
        JsonObject result = new com.zensario.search.content.BookSearcher(filterOption).searchById(new BookHolder(holder.getBook(), holder.getPublishing(), ExportType.WEB), chapterId, keyword);
        if (result != null) {
            return result;
        }

        return new JsonObject();
    }

    @AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
    public JsonArray chaptersSearch(String id, JsonObject body) {
        BookHolder holder = BookHolder.create(id);
        List<String> chapterIds = new ArrayList<>();
        body.forEachString("chapterIds", chapterIds::add);
        String keyword = body.getString("keyword");
        JsonObject filter = body.getObject("filter");
        SearchOption filterOption = new SearchOption(filter);
        // Chapter ids are searched in the order given in the body, again with the WEB export type.
        return new com.zensario.search.content.BookSearcher(filterOption).searchByIds(new BookHolder(holder.getBook(), holder.getPublishing(), ExportType.WEB), chapterIds, keyword);
    }

    /**
     * A book with a primary publishing is open to anyone; otherwise the current user needs owner,
     * collaborator or reviewer access.
     */
    private boolean canAccessBook(Book book) {
        Book b = book;
        if (PublishingLookup.findPrimaryByBookId(book.getId()) != null) {
            return true;
        }
        return AccessControlHelper.hasAccess(book, AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER);
    }

    @AccessControl2(roles = Role.ADMIN)
    public void clearCaches() {
        // Only the suggestion cache is cleared; the n-gram index cache stays as it is.
        SuggestionProvider.getInstance().clear();
    }
}
