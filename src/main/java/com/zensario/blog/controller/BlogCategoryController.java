/*
 * Handles the post categories of a blog book: listing, creating, renaming, deleting, reordering
 * them, and putting a chapter into one. A category belongs to a book through its R_SUBJECT
 * attribute. The list, create and sort methods get their ownership check from the
 * BookAccessHandler annotation on the subject. The update, remove and changeCategory methods load
 * the book themselves and call canEdit. Every method that writes data is marked @Transactional.
 */
package com.zensario.blog.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.blog.view.BlogPost;
import com.zensario.book.BookUtils;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Category;

public class BlogCategoryController extends BaseController {

    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
    public JsonArray list(final String subject) {
        // Returns only the categories whose R_SUBJECT equals the given subject, serialized in
        // SIMPLE mode.
        return ModelQueries.toJsonArray(Category.class, condition -> {
            condition.addEqual("R_SUBJECT", subject);
        }, JsonMode.SIMPLE);
    }


    @Transactional
    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
    public JsonObject create(final String subject, final JsonObject param) {
        final Category category = new Category();
        category.setAttribute("R_SUBJECT", subject);
        category.setName(param.getString("name"));

        // A new category goes after the existing ones. Its R_SORT is the current count plus one,
        // so with three categories already present it gets 4.
        final int order = ModelQueries.count(Category.class, condition -> condition.addEqual("R_SUBJECT", subject));
        category.setAttribute("R_SORT", order + 1);
        category.save();
        return category.toJson(JsonMode.SIMPLE);
    }


    @Transactional
    @AccessControl2(roles = Role.WRITER)
    public JsonObject update(final User user, final String categoryId, final JsonObject param) {
        // The owning book comes from the category's R_SUBJECT, and the caller must be able to edit
        // that book or gets a 401. Only the name is taken from the parameters.
        final Category category = ModelQueries.getById(Category.class, categoryId);
        final Book book = BookUtils.findBookById(category.getStringAttribute("R_SUBJECT"));
        if (!book.canEdit(user))
            throw ErrorType.ERROR_401.newException();

        category.setName(param.getString("name"));
        category.save();
        return category.toJson(JsonMode.SIMPLE);
    }


    @Transactional
    @AccessControl2(roles = Role.WRITER)
    public void remove(final User user, final Category category) {
        // This uses the same edit check as update: the book is resolved from the category's
        // R_SUBJECT before anything is deleted.
        final Book book = BookUtils.findBookById(category.getStringAttribute("R_SUBJECT"));
        if (!book.canEdit(user))
            throw ErrorType.ERROR_401.newException();

        category.delete();
    }


    @Transactional
    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
    public void sort(final String subject, final JsonArray array) {
        // The new order comes entirely from the array handed to ModelQueries.reorder, and the
        // subject is not read in the body.
        ModelQueries.reorder(Category.class, array);
    }


    @Transactional
    @AccessControl2(roles = Role.WRITER)
    public JsonObject changeCategory(final User user, final Chapter chapter, final JsonObject param) {
        // Edit rights are checked before the blog check, so a user who cannot edit gets a 401 even
        // on a book that is not a blog.
        final Book book = chapter.getBook();
        if (!book.canEdit(user))
            throw ErrorType.ERROR_401.newException();
        if (!book.isBlog())
            throw ErrorType.INVALID_PARAMETER.newException();

        // This uses findById rather than getById, so an unknown category id yields
        // INVALID_PARAMETER instead of going further.
        final Category category = ModelQueries.findById(Category.class, param.getString("category"));
        if (category == null)
            throw ErrorType.INVALID_PARAMETER.newException();

        BlogPost.assignCategory(chapter, category);
        return category.toJson(JsonMode.SIMPLE);
    }
}
