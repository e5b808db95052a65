package com.zensario.resource.controller;

import com.zensario.ErrorType;
import com.zensario.api.domain.ProjectTreeBuilder;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControl;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.UploadType;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.project.Project;
import com.zensario.project.ProjectType;
import com.zensario.resource.directory.DirectoryService;
import com.zensario.util.AppUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

/**
 * The controller for standalone file viewer.
 */
public class FileExplorerController extends BaseController {
    private final static Logger logger = Logger.getLogger(FileExplorerController.class.getName());

    /**
     * Load file structures into a web page.
     *
     * @param user user object
     * @return ViewResult object
     */
    @AccessControl2(roles = Role.WRITER)
    public ViewResult load(User user) {
        JsonObject data = new JsonObject();
        data.putValue("directories", directories(user));
        return new ViewResult("File", data);
    }

    /**
     * Get all file directories on which current has access.
     *
     * @param user current user
     * @return json object
     */
    @AccessControl2(roles = Role.WRITER)
    public JsonArray directories(User user) {
        return new ProjectTreeBuilder().toJsonTree(user, ProjectType.DIRECTORY);
    }

    /**
     * List all files under a specified project.
     *
     * @param directoryId project id
     * @param user        current user
     * @return json collection of upload models
     */
    @AccessControl2(roles = Role.WRITER)
    public JsonArray list(String directoryId, User user) {
        // A blank id or "root" yields the virtual root; null means the id names no project.
        Project direct = DirectoryService.findProject(directoryId);
        if (direct == null) {
            throw ErrorType.ERROR_404.newException();
        }
        // The root needs no access check; any other directory requires access.
        if (direct != DirectoryService.root && !direct.hasAccess(user))
            throw ErrorType.ERROR_401.newException();
        // Computed once per directory: a leader gets the flag on every file, other users only on
        // files they created.
        boolean isProjectLeader = direct.isLeader(user);
        JsonArray result = new JsonArray();
        // Only FILE uploads are listed, sorted by name.
        DirectoryService.listModels(Upload.class, direct, OrderBy.asc("R_NAME"), cond -> cond.addEqual(
                "R_TYPE", UploadType.FILE))
                .forEach(it -> {
                    JsonObject json = it.toJson(JsonMode.PAGE);
                    if (isProjectLeader || it.isCreator(user)) {
                        json.putBoolean("isLeader", true);
                    }
                    result.addValue(json);
                });
        return result;
    }

    /**
     * Move the specified upload file to target directory.
     *
     * @param directoryId target directory id.
     * @param file        upload model
     */
    @Transactional
    @AccessControl2(roles = Role.WRITER)
    public void move(String directoryId, Upload file) {
        // The check uses the file's current directory, not the target: creator, leader of that
        // directory, or admin for root-level files.
        if (!DirectoryService.canModify(file)) {
            throw ErrorType.ERROR_401.newException();
        }
        // Throws IllegalStateException when the user has no access to the target, and
        // NullPointerException when the id names no project.
        DirectoryService.withProject(directoryId, project -> {
            file.setAttribute("R_DIRECTORY_ID", project.getId());
            file.save();
        });
    }

    /**
     * Remove an upload file and its associated model from the storage.
     *
     * @param file upload model
     */
    @AccessControl2(roles = Role.WRITER)
    public void remove(Upload file) {
        // Without write access the call returns without any error.
        if (DirectoryService.canModify(file)) {
            file.deleteFiles(true);
            logger.info("file(" + file.getId() + " " + file.getName() + ")_removed_by_" +
                    currentUser());
        }
    }

    /**
     * Send a file to client as attachment.
     *
     * @param file upload model
     */
    @Override
    @AccessControl2(roles = Role.WRITER)
    public void download(Upload file) {
        if (canAccess(file)) {
            super.download(file);
        } else {
            throw ErrorType.ERROR_401.newException();
        }
    }

    /**
     * Test whether current user has access on the file's parent directory.
     *
     * @param file upload model
     * @return {@code true} if has access
     */
    private boolean canAccess(Upload file) {
        User currentUser = currentUser();
        String directoryId = file.getStringAttribute("R_DIRECTORY_ID");
        // A file outside any directory is visible only to admins and its creator.
        if (directoryId == null) {
            if (currentUser.isAdmin() || currentUser.getUserid().equals(file.getCreator()))
                return true;
        } else {
            Project project = ModelQueries.findById(Project.class, directoryId);
            // A directory id that no longer resolves denies access.
            if (project != null && project.hasAccess(currentUser)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get all document models relative to the given file model.
     * <p>
     * A document is enabled when the file is linked to it as {@code BOOK_FILE},
     * and disabled when it is linked as {@code BOOK_FILE_HIDDEN}.
     *
     * @param file upload model
     * @return array of document information
     */
    @AccessControl2(roles = Role.WRITER)
    public JsonArray getDocuments(Upload file) {
        if (!canAccess(file)) {
            throw ErrorType.ERROR_401.newException();
        }
        JsonArray result = new JsonArray();
        // Both link types are fetched, so enabled and disabled documents are listed together.
        List<AccessControl> controls = ModelQueries.findAll(AccessControl.class, cond -> {
            cond.addEqual("R_SUBJECT", file.getId());
            cond.addInValues("R_TYPE", AccessControlType.BOOK_FILE, AccessControlType.BOOK_FILE_HIDDEN);
        });
        for (AccessControl control : controls) {
            Book book = BookUtils.findBookById(control.getAccessor());
            // Links whose book cannot be found are skipped.
            if (book != null) {
                result.addObject(it -> {
                    it.putString("id", book.getId());
                    it.putString("title", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                    it.putEnum("type", book.getType());
                    it.putBoolean("enabled", control.getType() == AccessControlType.BOOK_FILE);
                });
            }
        }
        return result;
    }

    /**
     * Link file to the book of a chapter.
     *
     * @param file    upload model
     * @param chapter chapter model
     */
    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public void linkFile(Upload file, Chapter chapter) {
        if (!canAccess(file)) {
            throw ErrorType.ERROR_401.newException();
        }
        // The link is made to the chapter's book, not to the chapter.
        Book book = chapter.getBook();
        // Both link types are revoked first, so the file ends up enabled for the book whatever its
        // earlier state.
        AccessControlHelper.revoke(AccessControlType.BOOK_FILE, file, book);
        AccessControlHelper.revoke(AccessControlType.BOOK_FILE_HIDDEN, file, book);
        AccessControlHelper.grant(AccessControlType.BOOK_FILE, file, book);
    }

    /**
     * Enable file available accessibility under the specified book.
     *
     * @param file upload model
     * @param book book model
     */
    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public void enableDownload(Upload file, Book book) {
        if (!canAccess(file)) {
            throw ErrorType.ERROR_401.newException();
        }
        // Visible and hidden links exclude each other, so the hidden one is dropped before the
        // visible one is granted.
        AccessControlHelper.revoke(AccessControlType.BOOK_FILE_HIDDEN, file, book);
        AccessControlHelper.grant(AccessControlType.BOOK_FILE, file, book);
    }

    /**
     * Disable file available accessibility under the specified book.
     *
     * @param file upload model
     * @param book book model
     */
    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public void disableDownload(Upload file, Book book) {
        if (!canAccess(file)) {
            throw ErrorType.ERROR_401.newException();
        }
        // The visible link is dropped before the hidden one is granted, keeping the two exclusive.
        AccessControlHelper.revoke(AccessControlType.BOOK_FILE, file, book);
        AccessControlHelper.grant(AccessControlType.BOOK_FILE_HIDDEN, file, book);
    }

    /**
     * Upload a file to the storage via the given HTTP request.
     *
     * @param request HTTP request
     */
    @AccessControl2(roles = Role.WRITER)
    public void upload(HttpServletRequest request) {
        Upload.createFileUpload(request);
    }

    /**
     * Replace the binary content of the given upload file with the binary stream
     * retrieved from current HTTP request.
     *
     * @param file    upload model
     * @param user    current user
     * @param request HTTP request
     */
    @SneakyThrows
    @AccessControl2(roles = Role.WRITER)
    public void changeFile(Upload file, User user, HttpServletRequest request) {
        // Without access the request body is ignored and no error is raised.
        if (canAccess(file)) {
            // New content is written under a fresh random name in a dated directory, so the
            // previous binary file is not overwritten.
            File dest = new File(Upload.createDateDirectory(), AppUtils.generateRandomHex());
            Files.copy(request.getInputStream(), dest.toPath());
            // Runs while the model still holds the previous name, type, size and path.
            file.appendToHistory();
            file.setName(Upload.getFileName(request));
            // The content type comes from the "r-file-type" request header.
            file.setContentType(request.getHeader("r-file-type"));
            file.setSize(dest.length());
            // The stored path is relative, in the form "<dated directory>/<random hex name>".
            file.setPath(dest.getParentFile().getName() + "/" + dest.getName());
            // Runs after the new path and size are set.
            file.copyToBackup();
            file.save();
            logger.info("file(" + file.getId() + " " + file.getName() + ")_changed_by_" + user);
        }
    }

}
