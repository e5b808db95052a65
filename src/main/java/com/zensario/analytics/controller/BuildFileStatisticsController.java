/*
 * Lists, downloads and deletes the export files built for a book. get and removeSelected both use
 * ExportFileCleaner to load the book's export files and to tell which are still tied to
 * publishing; such files are shown as not selectable and are skipped by bulk removal. Deleting
 * removes the file on disk and then its record, inside a transaction. load and download refuse to
 * work while file export is disabled by preference.
 */
package com.zensario.analytics.controller;

import com.zensario.analytics.domain.ExportFileCleaner;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.util.FileOps;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class BuildFileStatisticsController extends BaseController {

    public ViewResult load() {
        // Disabled export shows up as an IllegalStateException rather than an empty page.
        if (Preference.DISABLE_FILE_EXPORT.isTrue()) {
            throw new IllegalStateException();
        }
        return new ViewResult("BuildFileStatistics");
    }

    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR,
                    AccessControlType.BOOK_REVIEWER})
    public JsonObject get(final Book book) {
        final JsonObject jo = new JsonObject();
        // isOwner gates the _selectable flag below, so only users passing canAccess can pick files
        // for removal.
        final boolean isOwner = book.canAccess(currentUser());
        jo.putBoolean("isOwner", isOwner);
        jo.putArray("files", ja -> {
            final ExportFileCleaner cleaner = new ExportFileCleaner(book).load();
            cleaner.getExportFiles().forEach(file -> {
                ja.addObject(jo1 -> {
                    jo1.putString("id", file.getId());
                    jo1.putString("fileType", file.getType().i18n());
                    jo1.putEnum("type", cleaner.typeOf(file));
                    jo1.putString("name", file.getFileName());
                    File file1;
                    // Size is reported only when a backing file exists; otherwise the key is
                    // omitted.
                    if ((file1 = file.getFile()) != null) {
                        jo1.putLong("size", file1.length());
                    }
                    jo1.putString("creator", Users.getDisplayName(file.getCreator()));
                    jo1.putLong("createTime", file.getCreateTimeInMillis());
                    jo1.putBoolean("_selectable", isOwner && cleaner.isNotPublishing(file));
                });
            });
        });
        return jo;
    }
    
    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR,
                    AccessControlType.BOOK_REVIEWER})
    public void download(final String bookId, final ExportFile file) {
        if (Preference.DISABLE_FILE_EXPORT.isTrue()) {
            throw new IllegalStateException();
        }
        sendFile(file.getFileName(), file.getFile(), file.getSize());
    }

    @Transactional
    @AccessControl2(method = HttpMethod.POST, roles = Role.WRITER, handler = BookAccessHandler.class,
            accessTypes = AccessControlType.BOOK_OWNER)
    public void remove(final String bookId, final ExportFile file) {
        // A file still referenced by a publishing lookup cannot be removed; nothing is deleted in
        // that case.
        if (PublishingLookup.findById(file.getReference()) != null) {
            throw new IllegalArgumentException("TAGGED_EXPORT_FILE_CAN_NOT_BE_REMOVED");
        }
        // The disk file is deleted first and the record second, both under @Transactional.
        FileOps.deleteFile(file.getFile());
        file.delete();
    }

    @Transactional
    @AccessControl2(method = HttpMethod.POST, roles = Role.WRITER, handler = BookAccessHandler.class,
            accessTypes = AccessControlType.BOOK_OWNER)
    public void removeSelected(final Book book, final JsonArray ja) {
        // A set makes duplicate ids harmless; ids that are not among this book's export files are
        // simply never matched.
        final Set<String> selectedIds = new HashSet<>();
        ja.forEachString(selectedIds::add);
        final ExportFileCleaner cleaner = new ExportFileCleaner(book).load();
        for (ExportFile file : cleaner.getExportFiles()) {
            // Files still tied to publishing are skipped silently even when selected, whereas
            // remove throws for them.
            if (cleaner.isNotPublishing(file) && selectedIds.contains(file.getId())) {
                FileOps.deleteFile(file.getFile());
                file.delete();
            }
        }
    }
}
