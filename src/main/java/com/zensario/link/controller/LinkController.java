/*
 * Serves JSON about links between books and chapters. Writers extract a book's links, viewers read
 * a chapter's references and backlinks or a book's link graph, and admins list linkable books or
 * rebuild a book's link data through LinkManager. Every action is guarded by AccessControl2, and
 * ownership or viewer checks go to the named handler classes.
 */
package com.zensario.link.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ModelParam;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.controller.ViewerAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.SeeAlsoTree;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.link.LinkExtractor;
import com.zensario.link.LinkManager;
import com.zensario.model.ModelQueries;

import java.util.stream.Collectors;

public class LinkController extends BaseController
{
    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
    public JsonArray extract(Book book)
    {
        JsonArray json = new JsonArray();
        LinkExtractor linkExtractor = new LinkExtractor(book);
        // Each collected link is serialized in SIMPLE mode and appended in the order collectLinks
        // yields it, so a book with no links gives an empty array.
        linkExtractor.collectLinks().forEach(link -> json.addValue(link.toJson(JsonMode.SIMPLE)));
        return json;
    }

    @AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
    public JsonObject getLinks(Book book, @ModelParam(required = true) Chapter chapter)
    {
        JsonObject result = new JsonObject();

        JsonArray references;
        // The tree is rooted at the chapter's id when a chapter is given and at the book's id
        // otherwise.
        SeeAlsoTree treeBuilder = new SeeAlsoTree(chapter == null ? book.getId() : chapter.getId());
        // Keys are added only when their array is non-empty, so a chapter with neither references
        // nor backlinks returns an empty object.
        if ((references = treeBuilder.buildTree()) != null && !references.isEmpty()) result.putValue("references", references);

        if (chapter != null)
        {
            JsonArray backLinks;
            if (!(backLinks = LinkManager.getInstance().getBacklinks(chapter)).isEmpty()) result.putValue("backLinks", backLinks);
        }

        return result;
    }

    @AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
    public JsonObject getDocumentGraph(Book book)
    {
        return LinkManager.getInstance().buildGraph(book);
    }

    @AccessControl2(roles = Role.ADMIN)
    public JsonArray getAll(User loginUser)
    {
        // Loads every Book row and keeps only books, articles and blogs before converting the
        // filtered list to JSON.
        return JsonConverter.toJsonArray(ModelQueries.findAll(Book.class)
                                                     .stream()
                                                     .filter(book -> book.isBook() || book.isArticle() || book.isBlog())
                                                     .collect(Collectors.toList()));
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public void init(Book book)
    {
        LinkManager.getInstance().rebuildBook(book);
    }
}
