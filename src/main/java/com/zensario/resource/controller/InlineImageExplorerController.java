/*
 * Serves the inline image explorer, which follows the same load, list and move flow as the image
 * explorer but works on INLINE_IMAGE uploads in INLINE_IMAGE_DIRECTORY projects. The main
 * difference is remove: it does not delete stored files but detaches the upload from its
 * directory.
 */
package com.zensario.resource.controller;

import com.zensario.ErrorType;
import com.zensario.api.domain.ProjectTreeBuilder;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.UploadType;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.OrderBy;
import com.zensario.project.Project;
import com.zensario.project.ProjectType;
import com.zensario.resource.directory.DirectoryService;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InlineImageExplorerController extends BaseController {
    private static final Logger logger = Logger.getLogger(InlineImageExplorerController.class.getName());

    @AccessControl2(roles = {Role.EDITOR, Role.WRITER})
    public ViewResult load(User user) {
        JsonObject data = new JsonObject();
        data.putValue("directories", directories(user));
        return new ViewResult("InlineImage", data);
    }

    @AccessControl2(roles = {Role.EDITOR, Role.WRITER})
    public JsonArray directories(User user) {
        return new ProjectTreeBuilder().toJsonTree(user, ProjectType.INLINE_IMAGE_DIRECTORY);
    }

    @AccessControl2(roles = {Role.EDITOR, Role.WRITER})
    public JsonArray list(String directoryId, User user) {
        Project direct = DirectoryService.findProject(directoryId);
        if (direct == null) {
            throw ErrorType.ERROR_404.newException();
        }
        // The virtual root skips the access check, and every other directory needs hasAccess or
        // the call fails with 401.
        if (direct != DirectoryService.root && !direct.hasAccess(user))
            throw ErrorType.ERROR_401.newException();
        boolean isProjectLeader = direct.isLeader(user);
        JsonArray result = new JsonArray();
        // The R_TYPE filter limits results to INLINE_IMAGE uploads, so uploads that remove has
        // detached no longer show up here.
        DirectoryService.listModels(Upload.class, direct, OrderBy.asc("R_NAME"), cond -> cond.addEqual(
                "R_TYPE", UploadType.INLINE_IMAGE))
                .forEach(it -> {
                    JsonObject json = it.toJson(JsonMode.PAGE);
                    // The flag is set only when true: either the user leads the directory or
                    // created this upload.
                    if (isProjectLeader || it.isCreator(user)) {
                        json.putBoolean("isLeader", true);
                    }
                    result.addValue(json);
                });
        return result;
    }

    @Transactional
    @AccessControl2(roles = {Role.EDITOR, Role.WRITER})
    public void move(String directoryId, Upload file) {
        if (!DirectoryService.canModify(file)) {
            throw ErrorType.ERROR_401.newException();
        }
        // The target id goes through findProject, so a blank id or "root" moves the upload to the
        // virtual root.
        DirectoryService.withProject(directoryId, project -> {
            file.setAttribute("R_DIRECTORY_ID", project.getId());
            file.save();
        });
    }

    @Transactional
    @AccessControl2(roles = {Role.EDITOR, Role.WRITER})
    public void remove(Upload file) {
        // Without permission, the upload is left unchanged and no error is raised.
        if (DirectoryService.canModify(file)) {
            // Changing the type to BOOK and clearing R_DIRECTORY_ID removes the upload from list
            // results. It also stops the upload being counted when DirectoryService.remove checks
            // whether an inline image directory is empty. The stored file itself is kept.
            file.setType(UploadType.BOOK);
            file.setAttribute("R_DIRECTORY_ID", null);
            file.save();
            logger.info("inline_image_file(" + file.getId() + " " + file.getName() + ")_detached_by_" +
                    currentUser());
        }
    }

    @Transactional
    @AccessControl2(roles = {Role.EDITOR, Role.WRITER})
    public void upload(HttpServletRequest request) {
        // Uploads are created as INLINE_IMAGE so that list's type filter picks them up.
        Upload.createUpload(UploadType.INLINE_IMAGE, request);
    }

}
