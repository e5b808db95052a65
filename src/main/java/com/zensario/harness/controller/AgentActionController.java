/*
 * Handles POST requests that create, update and delete agent actions for project leaders, each in
 * a transaction.
 */
package com.zensario.harness.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.harness.AgentAction;
import com.zensario.harness.AgentActionType;
import com.zensario.harness.AgentWork;
import com.zensario.harness.AgentWorkProjects;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;

import org.apache.commons.lang3.StringUtils;

public class AgentActionController extends BaseController {
  @Transactional
  @AccessControl2(roles = Role.ADMIN, method = HttpMethod.POST)
  public JsonObject save(JsonObject params) {
    // The target project must be an AGENT_WORK project led by the current user.
    Project project = ModelQueries.getById(Project.class, params.getString("projectId"));
    AgentWorkProjects.requireLeader(project.getId(), currentUser());

    String id = params.getString("id");
    AgentAction action = StringUtils.isBlank(id) ? new AgentAction()
        : ModelQueries.getById(AgentAction.class, id);

    // An existing action is also checked against its current project, so moving an action to
    // another project needs leadership of both.
    if (action.isPersistent()) {
      AgentWorkProjects.requireLeader(action.getProjectId(), currentUser());
    }
    action.setProject(project);
    action.setName(params.getString("name"));
    // The type defaults to POST_ACTION when absent; an unknown name makes valueOf throw
    // IllegalArgumentException.
    action.setType(AgentActionType.valueOf(
        params.getStringOrDefault("type", AgentActionType.POST_ACTION.toString())));
    action.setIcon(params.getString("icon"));
    action.setGuide(params.getString("guide"));
    action.save();

    return action.toJson(JsonMode.PAGE);
  }

  @Transactional
  @AccessControl2(roles = Role.ADMIN, method = HttpMethod.POST)
  public void remove(AgentAction action) {
    AgentWorkProjects.requireLeader(action.getProjectId(), currentUser());
    // When AgentWork.isActionInUse reports the action as in use, deletion is refused with
    // AGENT_ACTION_IN_USE.
    if (AgentWork.isActionInUse(action)) {
      throw ErrorType.AGENT_ACTION_IN_USE.newException();
    }

    action.delete();
  }
}
