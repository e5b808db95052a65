/*
 * Lets editors and writers create, update and delete directory projects. create turns the
 * request's type into a ProjectType, saves the project with an optional parent and then sets up
 * access for the current user. update and remove both require the given user to lead the project,
 * and remove hands deletion to DirectoryService, which refuses non-empty directories.
 */
package com.zensario.resource.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.project.Project;
import com.zensario.project.ProjectAccessManager;
import com.zensario.project.ProjectType;
import com.zensario.resource.directory.DirectoryService;

import org.apache.commons.lang3.StringUtils;

public class DirectoryController extends BaseController {
    @Transactional
    @AccessControl2(roles = {Role.EDITOR, Role.WRITER})
    public JsonObject create(JsonObject input) {
        // "file" maps to DIRECTORY and "web_page" maps to WEB_PAGE. Any other value gets
        // "_directory" appended and is upper-cased, so "image" becomes IMAGE_DIRECTORY, and a
        // value with no matching constant makes valueOf throw IllegalArgumentException.
        String type = input.getRequiredString("type");
        ProjectType projectType;
        switch (type) {
            case "file":
                projectType = ProjectType.DIRECTORY;
                break;
            case "web_page":
                projectType = ProjectType.WEB_PAGE;
                break;
            default:
                projectType = ProjectType.valueOf(String.format("%s_directory", type).toUpperCase());
        }
        Project project = new Project();
        project.setType(projectType);
        project.setName(input.getString("name"));
        project.setDescription(input.getString("description"));
        String parentId = input.getString("parentId");
        // A blank or missing parentId leaves R_PARENT_ID unset, so the directory is created with
        // no parent.
        if (StringUtils.isNotBlank(parentId)) {
            project.setAttribute("R_PARENT_ID", parentId);
        }
        project.save();
        // Access is set up only after the project has been saved, and it is granted to the user
        // who sent the request.
        new ProjectAccessManager().initAccess(project, currentUser());
        return project.toJson(JsonMode.PAGE);
    }

    @Transactional
    @AccessControl2(roles = {Role.EDITOR, Role.WRITER})
    public JsonObject update(User user, Project project, JsonObject input) {
        if (!project.isLeader(user))
            throw ErrorType.ERROR_401.newException();
        project.setName(input.getString("name"));
        project.setDescription(input.getString("description"));
        project.save();
        return project.toJson(JsonMode.PAGE);
    }

    @Transactional
    @AccessControl2(roles = {Role.EDITOR, Role.WRITER})
    public void remove(User user, Project project) {
        if (project.getType() == null)
            throw ErrorType.ERROR_400.newException();
        if (!project.isLeader(user)) {
            throw ErrorType.ERROR_401.newException();
        }
        // DirectoryService.remove first counts children of the kind that matches the project type,
        // then counts child projects by R_PARENT_ID. Any count above zero throws an ONLY_EMPTY
        // error and nothing is deleted.
        DirectoryService.remove(project);
    }

}
