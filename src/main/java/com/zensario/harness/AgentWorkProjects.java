/*
 * Guards and queries for projects of type AGENT_WORK. requireProject loads a project and rejects a
 * missing or wrong-typed one; requireAccessible and requireLeader add an access or leader check
 * and throw ERROR_401 on failure. listAccessible feeds applyAccessFilter, which narrows another
 * query to the projects the user can reach.
 */
package com.zensario.harness;

import com.zensario.ErrorType;
import com.zensario.base.domain.Mapping;
import com.zensario.base.domain.MappingType;
import com.zensario.base.domain.User;
import com.zensario.book.domain.Chapter;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.project.Project;
import com.zensario.project.ProjectType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class AgentWorkProjects {
  public static Project requireAccessible(String projectId, User user) {
    Project project = requireProject(projectId);
    if (!project.hasAccess(user)) {
      throw ErrorType.ERROR_401.newException();
    }

    return project;
  }

  public static Project requireLeader(String projectId, User user) {
    Project project = requireProject(projectId);
    if (!project.isLeader(user)) {
      throw ErrorType.ERROR_401.newException();
    }

    return project;
  }

  /**
   * Loads every AGENT_WORK project ordered by name and filters by access in memory, so the result
   * keeps name order.
   */
  public static List<Project> listAccessible(User user) {
    return ModelQueries.findAll(Project.class, (condition) -> {
      condition.addEqual("R_TYPE", ProjectType.AGENT_WORK);
    }, OrderBy.asc("R_NAME")).stream()
        .filter((project) -> project.hasAccess(user))
        .collect(Collectors.toList());
  }

  public static void applyAccessFilter(Condition condition, User user) {
    List<String> projectIds = listAccessible(user).stream()
        .map(Model::getId)
        .collect(Collectors.toList());
    // With no accessible project, the condition compares the project id to a fixed string instead
    // of building an IN list with no values.
    if (projectIds.isEmpty()) {
      condition.addEqual("R_PROJECT_ID", "NO_ACCESSIBLE_AGENT_WORK_PROJECT");
      return;
    }

    condition.addInValues("R_PROJECT_ID", projectIds.toArray(new String[0]));
  }

  /**
   * Follows the AGENT_WORK_CHAPTER mappings from the project and skips chapter ids that no longer
   * resolve.
   */
  public static List<Chapter> listChapters(Project project) {
    List<Chapter> chapters = new ArrayList<>();
    for (String chapterId : Mapping.getTargetIds(MappingType.AGENT_WORK_CHAPTER, project)) {
      Chapter chapter = Chapter.findById(chapterId);
      if (chapter != null) {
        chapters.add(chapter);
      }
    }

    return chapters;
  }

  static Project requireProject(String projectId) {
    Project project = ModelQueries.findById(Project.class, projectId);
    if (project == null) {
      throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("projectId");
    }

    // A missing project and a project of another type both report REQUIRED_PARAMETER_MISSING,
    // differing only in the message.
    if (project.getType() != ProjectType.AGENT_WORK) {
      throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("projectId(ProjectType.AGENT_WORK)");
    }

    return project;
  }
}
