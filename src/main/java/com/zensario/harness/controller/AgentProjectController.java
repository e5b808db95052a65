/*
 * Serves the pages and JSON endpoints for managing AGENT_WORK projects: listing, viewing, editing,
 * saving, copying and removing them. Entry points given an existing project run
 * checkAgentWorkProject, then check access or leadership through AgentWorkProjects or the project
 * itself. Saving and copying hand the project to ProjectAccessManager so that access records
 * follow creation, copying or a parent change. The write endpoints run in a transaction and accept
 * only POST.
 */
package com.zensario.harness.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Mapping;
import com.zensario.base.domain.MappingType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Chapter;
import com.zensario.harness.AgentAction;
import com.zensario.harness.AgentActionType;
import com.zensario.harness.AgentRunner;
import com.zensario.harness.AgentRunnerStatus;
import com.zensario.harness.AgentWork;
import com.zensario.harness.AgentWorkStatus;
import com.zensario.harness.AgentWorkProjects;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;
import com.zensario.project.ProjectAccessHandler;
import com.zensario.project.ProjectAccessManager;
import com.zensario.project.ProjectType;

import org.apache.commons.lang3.StringUtils;

public class AgentProjectController extends BaseController {
  @AccessControl2(roles = Role.ADMIN)
  public ViewResult load() {
    JsonObject json = new JsonObject();
    json.putArray("projects", (array) -> {
      AgentWorkProjects.listAccessible(currentUser())
          .forEach((project) -> array.addValue(toListJson(project)));
    });
    return new ViewResult("AgentProjects", json);
  }

  @AccessControl2(roles = Role.ADMIN)
  public ViewResult create() {
    // Reuses the edit form with no project, so the form receives an empty JSON object.
    return update(null);
  }

  @AccessControl2(roles = Role.ADMIN)
  public ViewResult view(Project project) {
    // The type check also rejects a null project before its id is read.
    checkAgentWorkProject(project);
    AgentWorkProjects.requireAccessible(project.getId(), currentUser());

    JsonObject json = new JsonObject();
    JsonObject projectJson = project.toJson(JsonMode.VIEW);
    projectJson.putBoolean("isLeader", project.isLeader(currentUser()));
    // Each mapped chapter is listed with the mapping type, its id and its resolved title.
    projectJson.putArray("mappings", (array) -> {
      AgentWorkProjects.listChapters(project).forEach((chapter) -> {
        array.addObject((mapping) -> {
          mapping.putEnum("type", MappingType.AGENT_WORK_CHAPTER);
          mapping.putString("id", chapter.getId());
          mapping.putString("title", chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
        });
      });
    });
    json.putValue("project", projectJson);
    json.putList("agentWorks", AgentWork.listByProjectId(project.getId()), JsonMode.PAGE);
    json.putList("agentRunners", AgentRunner.listByProject(project), JsonMode.PAGE);
    json.putList("agentActions", AgentAction.listByProject(project), JsonMode.PAGE);
    // Every runner status, work status and action type is sent with its translated label.
    json.putArray("agentRunnerStatusValues", (array) -> {
      for (AgentRunnerStatus status : AgentRunnerStatus.values()) {
        array.addValue(status.toJson());
      }
    });
    json.putArray("agentWorkStatusValues", (array) -> {
      for (AgentWorkStatus status : AgentWorkStatus.values()) {
        array.addValue(status.toJson());
      }
    });
    json.putArray("agentActionTypeValues", (array) -> {
      for (AgentActionType type : AgentActionType.values()) {
        array.addValue(type.toJson());
      }
    });

    return new ViewResult("AgentProject", json);
  }

  @AccessControl2(roles = Role.ADMIN, handler = ProjectAccessHandler.class)
  public ViewResult update(Project project) {
    JsonObject json = new JsonObject();
    // Only an existing project is type-checked and sent; create passes null and gets an empty
    // form.
    if (project != null) {
      checkAgentWorkProject(project);
      json.putValue("project", project.toJson(JsonMode.FORM));
    }
    return new ViewResult("AgentProjectForm", json);
  }

  @Transactional
  @AccessControl2(roles = Role.ADMIN, method = HttpMethod.POST)
  public JsonObject save(User currentUser, JsonObject params) {
    String projectId = params.getString("id");
    Project project = StringUtils.isBlank(projectId) ? new Project()
        : ModelQueries.getById(Project.class, projectId);

    // The old parent is captured before saving so the access manager can move access from it to
    // whatever parent the project has afterwards.
    Project oldParent = null;
    if (project.isPersistent()) {
      checkAgentWorkProject(project);
      oldParent = project.getParent();
      // Only leaders may edit an existing project; a new project gets no leader check here.
      if (!project.isLeader(currentUser)) {
        throw ErrorType.ERROR_401.newException();
      }
    }

    // New projects become AGENT_WORK here, and existing ones have already passed the type check.
    project.setType(ProjectType.AGENT_WORK);
    project.setName(params.getString("name"));
    project.setDescription(params.getString("description"));

    // Both branches save first. An existing project then has its access moved between parents,
    // while a new one gets initial access for the current user.
    if (project.isPersistent()) {
      project.save();
      new ProjectAccessManager().changeParentAccess(project, oldParent, project.getParent());
    } else {
      project.save();
      new ProjectAccessManager().initAccess(project, currentUser);
    }

    return project.toJson(JsonMode.PAGE);
  }

  @Transactional
  @AccessControl2(roles = Role.ADMIN, handler = ProjectAccessHandler.class, method = HttpMethod.POST)
  public JsonObject copy(User currentUser, Project project) {
    checkAgentWorkProject(project);
    // Copying needs only access, not leadership. The copy gets fresh access for the current user,
    // the same chapter mappings, and copies of every runner and action.
    AgentWorkProjects.requireAccessible(project.getId(), currentUser);

    Project copied = project.saveCopy();
    new ProjectAccessManager().initAccess(copied, currentUser);

    for (Chapter chapter : AgentWorkProjects.listChapters(project)) {
      Mapping.add(MappingType.AGENT_WORK_CHAPTER, copied, chapter);
    }

    for (AgentRunner runner : AgentRunner.listByProject(project)) {
      runner.copyForProject(copied);
    }
    for (AgentAction action : AgentAction.listByProject(project)) {
      action.copyForProject(copied);
    }

    JsonObject json = toListJson(copied);
    // isLeader is computed against the copy, after its access was initialised.
    json.putBoolean("isLeader", copied.isLeader(currentUser));
    return json;
  }

  @Transactional
  @AccessControl2(roles = Role.ADMIN, handler = ProjectAccessHandler.class, method = HttpMethod.POST)
  public void remove(Project project) {
    checkAgentWorkProject(project);
    if (!project.isLeader(currentUser())) {
      throw ErrorType.ERROR_401.newException();
    }

    // Removal is refused while the project has child projects or any agent work, runner or action.
    // Each case has its own error and they are checked in that order.
    if (project.hasChildren()) {
      throw ErrorType.PROJECT_HAS_CHILD.newExceptionWithMessage(
          I18n.translate("label.cannot_remove_project_which_has_children"));
    }
    if (ModelQueries.count(AgentWork.class, (condition) -> {
      condition.addEqual("R_PROJECT_ID", project.getId());
    }) > 0) {
      throw ErrorType.AGENT_WORK_EXISTS.newException();
    }
    if (ModelQueries.count(AgentRunner.class, (condition) -> {
      condition.addEqual("R_PROJECT_ID", project.getId());
    }) > 0) {
      throw ErrorType.AGENT_RUNNER_EXISTS.newException();
    }
    if (ModelQueries.count(AgentAction.class, (condition) -> {
      condition.addEqual("R_PROJECT_ID", project.getId());
    }) > 0) {
      throw ErrorType.AGENT_ACTION_EXISTS.newException();
    }

    // The project's chapter mappings are deleted before the project itself; the chapters are left
    // untouched.
    ModelQueries.delete(Mapping.class, (condition) -> {
      condition.addEqual("R_TYPE", MappingType.AGENT_WORK_CHAPTER);
      condition.addEqual("R_FROM", project.getId());
    });
    project.delete();
  }

  /**
   * A null project and one of another type get the same REQUIRED_PARAMETER_MISSING error.
   */
  private static void checkAgentWorkProject(Project project) {
    if (project == null || project.getType() != ProjectType.AGENT_WORK) {
      throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("projectId(ProjectType.AGENT_WORK)");
    }
  }

  private static JsonObject toListJson(Project project) {
    // Adds the description and update time to the PAGE form, for list rows and the copy response.
    JsonObject json = project.toJson(JsonMode.PAGE);
    json.putString("description", project.getDescription());
    json.putLong("updateTime", project.getUpdateTimeInMillis());
    return json;
  }
}
