/*
 * Handles a book's tags: it serves the forms for creating and editing a tag and saves or deletes
 * the underlying Publishing record. create and update only assemble JSON payloads for the
 * "TagForm" and "TagUpdateForm" views. save covers both cases: an id that matches a Publishing is
 * edited in place, and any other id is read as a book id and handed to a CreateTagWork through
 * WorkManager. save and remove both evict the publishing from PublishingLookup's cache before
 * changing it and invalidate the owning book afterwards.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.license.MethodDescription;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.importer.PublishingImporter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;
import com.zensario.work.WorkManager;

import java.util.logging.Logger;

public class TagController extends BaseController {
    private static final Logger LOG = Logger.getLogger(TagController.class.getName());

    /**
     * The "uuid" is a fresh random hex per form load; the form posts it back, and save passes it
     * as the first argument of CreateTagWork.
     */
    @MethodDescription(description = "book")
    @AccessControl2(roles = {Role.WRITER}, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
    public ViewResult create(User currentUser, Book book) {
        var json = new JsonObject();
        json.putBoolean("disableFileExport", Preference.DISABLE_FILE_EXPORT.getBoolean());
        json.putValue("book", book.toJson(JsonMode.SIMPLE));
        json.putString("uuid", AppUtils.generateRandomHex());
        json.putBoolean("supportTagPublishing", Preference.SUPPORT_TAG_PUBLISHING.getBoolean());
        json.putString("baseLink", AppUtils.getPublishingUrl());

        return new ViewResult("TagForm", json);
    }

    @MethodDescription(description = "book")
    @AccessControl2(roles = {Role.WRITER}, handler = PublishingAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
    public ViewResult update(Publishing publishing) {
        var book = publishing.getBook();
        var json = new JsonObject();
        json.putValue("book", book.toJson(JsonMode.SIMPLE));
        json.putValue("tag", publishing.toJson(JsonMode.FORM));
        json.putBoolean("supportTagPublishing", Preference.SUPPORT_TAG_PUBLISHING.getBoolean());
        json.putString("baseLink", AppUtils.getPublishingUrl());

        return new ViewResult("TagUpdateForm", json);
    }

    @Transactional
    @MethodDescription(description = "book")
    @AccessControl2(roles = {Role.WRITER})
    public JsonObject save(User currentUser, String id, JsonObject json) {
        // The id is ambiguous: it is first tried as a publishing id, and only when no publishing
        // matches is it treated as a book id.
        Publishing publishing = PublishingLookup.findById(id);

        if (publishing == null) {
            Book book = BookUtils.findBookById(id);
            if (book.canEdit(currentUser)) {
                var work = new CreateTagWork(json.getString("uuid"), currentUser, book, json);
                // Creation is not done inline; the JSON returned to the caller is whatever
                // WorkManager.submit produces for the work.
                return WorkManager.instance.submit(work);
            }
        } else {
            Book book = publishing.getBook();
            if (book.canEdit(currentUser)) {
                // The cache entry is dropped before any field changes, so PublishingLookup no
                // longer serves the cached entry for this publishing once it is edited.
                PublishingLookup.evictCache(publishing);
                publishing.setName(json.getString("name"));
                publishing.setEdition(json.getString("edition"));
                publishing.setDescription(json.getString("description"));
                // The link is not stored with a plain setter; PublishingImporter.applyLinkTag
                // applies it to the publishing.
                PublishingImporter.applyLinkTag(publishing, json.getString("link"));

                publishing.save();

                // The book is invalidated only after the save, the same order remove uses.
                BookUtils.invalidateBook(book.getId());
                LOG.info(new StringBuilder()
                        .append("book(").append(book).append(")_tag_updated_by_").append(currentUser)
                        .toString());

                return publishing.toJson(JsonMode.SIMPLE);
            }
        }

        // Reached whenever the user cannot edit the book in either branch, so both the create and
        // the edit path fail with the same 401 error.
        throw ErrorType.ERROR_401.newException();
    }

    @Transactional
    @AccessControl2(roles = {Role.WRITER}, handler = PublishingAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
    public void remove(Publishing publishing) {
        // The method has no user parameter, so the log line takes the user from currentUser(); the
        // book is read from the in-memory publishing after its delete.
        PublishingLookup.evictCache(publishing);
        publishing.delete();
        Book book = publishing.getBook();
        BookUtils.invalidateBook(book.getId());
        LOG.info(new StringBuilder()
                .append("book(").append(book)
                .append(")_publishing(").append(publishing)
                .append(")_removed_by_").append(currentUser())
                .toString());
    }

}
