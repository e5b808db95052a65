/*
 * Sets or clears the "logo" entry in a book's config for writers who own the book, saving in a
 * transaction.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonObject;

public class BookLogoController extends BaseController {

    @AccessControl2(roles = {Role.WRITER}, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
    @com.zensario.base.tool.sql.Transactional
    public void set(Book book, JsonObject set) {
        // setConfig takes flat key/value pairs, and passing null as the value in unset clears the
        // entry.
        book.setConfig(new Object[]{"logo", set.getValue("logo")});
        book.save();
    }

    @AccessControl2(roles = {Role.WRITER}, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
    @com.zensario.base.tool.sql.Transactional
    public void unset(Book book) {
        book.setConfig(new Object[]{"logo", null});
        book.save();
    }

}
