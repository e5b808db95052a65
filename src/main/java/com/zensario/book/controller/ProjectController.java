/*
 * Serves the project endpoints: listing the current user's projects with leader and member labels,
 * showing the project form, saving or removing a project, storing a sort preference, and attaching
 * books to a project. getAll builds a map from project id to that project's JSON object, then runs
 * two queries keyed by those ids (one for group names, one for access control rows) and writes
 * labels straight into the mapped objects, so the returned array carries them. save, remove, sort,
 * viewDocument and assignDocument run in transactions. save picks the new or existing path by
 * whether the project is persistent, and after saving hands access setup to ProjectAccessManager.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControl;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.domain.UserPreference;
import com.zensario.base.domain.UserPreferenceType;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookFilter;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;
import com.zensario.project.ProjectAccessHandler;
import com.zensario.project.ProjectAccessManager;
import com.zensario.project.ProjectTree;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class ProjectController extends BaseController
{
  private static final Logger logger = Logger.getLogger(ProjectController.class.getName());

  @AccessControl2(roles = {Role.WRITER, Role.READER})
  public JsonArray getAll(User user)
  {
    // Keyed by the "id" of each project's JSON, so later query results land on the same object
    // that sits in the returned array.
    Map<String, JsonObject> projectIdToProject = new HashMap<>();

    JsonArray projects = new JsonArray();

    ProjectTree tree = new ProjectTree(currentUser());

    tree.getUserProjects(true).forEach(p ->
    {
      JsonObject json = p.toJson(JsonMode.FULL);

      projects.addValue(json);

      projectIdToProject.put(json.getString("id"), json);
    });

    HashMap<String, String> groupIdToName = new HashMap<>();

    // Skipped when no projects were found, because both queries filter by the collected project
    // ids.
    if(!projectIdToProject.isEmpty())
    {
      // Loads only groups whose id is an accessor in an access control row for one of these
      // projects; appendLabel uses this map to tell group accessors from user accessors.
      ModelQueries.forEach(Group.class, g ->
      {
        g.addInSubquery("R_ID", "R_ACCESSOR", "R_ACCESS_CONTROL",
            q ->
            {
              q.addInValues("R_SUBJECT", projectIdToProject.keySet());
            });
      },
      g ->
      {
        groupIdToName.put(g.getId(), g.getName());
      });
    }

    user.getGroups();

    if(!projectIdToProject.isEmpty())
    {
      // Every access control row for these projects is visited, but only leader and member rows
      // add a label; rows of any other type are ignored.
      ModelQueries.forEach(AccessControl.class,
        acl -> {acl.addInValues("R_SUBJECT", projectIdToProject.keySet());},
        control ->
      {
        JsonObject project = projectIdToProject.get(control.getSubject());

        String acl = control.getAccessor();

        if(control.getType() == AccessControlType.PROJECT_LEADER)
        {
          appendLabel(project, "leaders", acl, groupIdToName);

          // The user counts as a leader when named directly or through membership in the accessor
          // group.
          if(user.getId().equals(acl) || user.isInGroup(acl))
          {
            project.putBoolean("isLeader", true);
          }
        }
        else if(control.getType() == AccessControlType.PROJECT_MEMBER)
        {
          appendLabel(project, "members", acl, groupIdToName);
        }
      });
    }

    return projects;
  }

  /**
   * Creates the array under attrName on first use, then appends a label: the translated all-users
   * label for "ALL_USERS", "name(G)" for a known group, otherwise the user's display name with
   * "(U)". Example: an accessor mapped to "Sales" in groupIdToName yields "Sales(G)".
   */
  private static void appendLabel(JsonObject project, String attrName, String acl,
      Map<String, String> groupIdToName)
  {
    if(!project.hasKey(attrName)) project.putValue(attrName, new JsonArray());

    String name;

    if("ALL_USERS".equals(acl))
    {
      name = I18n.translate("label.all_users");
    }
    else if(groupIdToName.containsKey(acl))
    {
      name = String.format("%s(G)", groupIdToName.get(acl));
    }
    else
    {
      name = String.format("%s(U)", Users.getDisplayName(acl));
    }

    project.getArray(attrName).addString(name);
  }

  @AccessControl2(roles = Role.WRITER)
  public ViewResult create()
  {
    // Reuses the form view with no project, so the view data holds only the "projects" entry.
    return update(null);
  }

  @AccessControl2(roles = Role.WRITER, handler = ProjectAccessHandler.class)
  public ViewResult update(Project p)
  {
    JsonObject data = new JsonObject();

    if(p != null)
    {
      data.putValue("project", p.toJson(JsonMode.FORM));
    }

    data.putValue("projects", Project.toTreeArray(Collections.emptyList()));

    return new ViewResult("ProjectForm", data);
  }

  @AccessControl2(roles = Role.WRITER)
  @Transactional
  public void save(User user, JsonObject param)
  {
    String id = param.getString("id");

    Project oldParent = null;

    // A blank id starts a new project; any other id loads the existing one.
    Project p = StringUtils.isBlank(id) ? new Project() : ModelQueries.getById(Project.class, id);

    // Only a leader may edit an existing project; the old parent is captured before setParentId so
    // access can later move from the old parent to the new one.
    if(p.isPersistent())
    {
      if(!p.isLeader(user))
      {
        throw ErrorType.ERROR_401.newException();
      }

      oldParent = p.getParent();
    }

    p.setName(param.getString("name"));
    p.setDescription(param.getString("description"));
    p.setParentId(param.getString("parentId"));

    p.setConfig("theme_color", param.getString("themeColor"),
      "opened", param.isTrue("opened"));

    // This check is the same as before any save, so a new project still takes the else branch,
    // where the creator's initial access is set up after the row exists.
    if(p.isPersistent())
    {
      p.save();

      new ProjectAccessManager().changeParentAccess(p, oldParent, p.getParent());
    }
    else
    {
      p.save();

      new ProjectAccessManager().initAccess(p, user);
    }
  }

  @AccessControl2(roles = Role.WRITER, handler = ProjectAccessHandler.class, method = HttpMethod.POST)
  @Transactional
  public void remove(Project p)
  {
    // A project with children cannot be removed; the thrown error carries a translated message.
    if(p.hasChildren())
    {
      throw ErrorType.PROJECT_HAS_CHILD.newExceptionWithMessage(
          I18n.translate("label.cannot_remove_project_which_has_children"));
    }

    // Books in the project are detached by clearing their project id and saving them, rather than
    // deleted, before the project row goes.
    ModelQueries.forEach(Book.class, b -> {b.addEqual(
      "R_PROJECT_ID", p.getId());},
      b -> {b.setAttribute("R_PROJECT_ID", null); b.save();});

    p.delete();

    logger.info("project(" + p + ")_removed_by_" + currentUser());
  }

  @AccessControl2(roles = Role.WRITER)
  @Transactional
  public void sort(JsonObject param)
  {
    String key = param.getString("key");

    // A missing "key" stores no preference.
    if(key != null)
    {
      new UserPreference(UserPreferenceType.PROJECT_SORT_KEY, key).save();
    }
  }

  @AccessControl2(roles = Role.WRITER, handler = ProjectAccessHandler.class)
  @Transactional
  public ViewResult viewDocument(final User user, Project proj)
  {
    JsonObject data = new JsonObject();

    data.putValue("project", proj.toSummaryJson());

    // Lists the project's books visible to the user, sorted by title, each flagged with whether
    // the user owns it.
    data.putArray("documents",
        array -> BookUtils.listBooksSortedByTitle(user, new BookFilter(new JsonObject("projectId", proj.getId()))).forEach(doc ->
    {
      JsonObject json = doc.toJson(JsonMode.SIMPLE);

      json.putBoolean("isOwner", doc.isOwner(user));

      array.addValue(json);
    }));

    return new ViewResult("ProjectAssignDocuments", data);
  }

  @AccessControl2(roles = Role.WRITER, handler = ProjectAccessHandler.class)
  @Transactional
  public void assignDocument(User user, String projectId,
      Book doc, boolean assign)
  {
    // Only the book's owner may move it into or out of a project.
    if(!doc.isOwner(user))
    {
      throw ErrorType.ERROR_401.newException();
    }

    if(assign)
    {
      // Assigning to the project the book already belongs to is rejected; unassigning clears the
      // project id whatever it was. Example: a book in "p1" assigned to "p1" throws ALREADY_ADDED.
      if(projectId.equals(doc.getStringAttribute("R_PROJECT_ID")))
      {
        throw ErrorType.ALREADY_ADDED.newException();
      }

      doc.setAttribute("R_PROJECT_ID", projectId);
    }
    else
    {
      doc.setAttribute("R_PROJECT_ID", null);
    }

    doc.save();
  }
}
