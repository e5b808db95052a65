/*
 * Handles POST requests that create, update and delete agent runners, each in a transaction and
 * only for leaders of the runner's AGENT_WORK project.
 */
package com.zensario.harness.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.harness.AgentRunner;
import com.zensario.harness.AgentRunnerStatus;
import com.zensario.harness.AgentWorkProjects;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;

import org.apache.commons.lang3.StringUtils;

public class AgentRunnerController extends BaseController {
  @Transactional
  @AccessControl2(roles = Role.ADMIN, method = HttpMethod.POST)
  public JsonObject save(JsonObject params) {
    Project project = ModelQueries.getById(Project.class, params.getString("projectId"));
    AgentWorkProjects.requireLeader(project.getId(), currentUser());

    String id = params.getString("id");
    AgentRunner runner = StringUtils.isBlank(id) ? new AgentRunner()
        : ModelQueries.getById(AgentRunner.class, id);

    // An existing runner must also belong to a project the user leads, so moving it to another
    // project needs leadership of both.
    if (runner.isPersistent()) {
      AgentWorkProjects.requireLeader(runner.getProjectId(), currentUser());
    }
    runner.setProject(project);
    runner.setName(params.getString("name"));
    runner.setDescription(params.getString("description"));
    // Status defaults to ACTIVE when absent; any other value must match an AgentRunnerStatus name
    // exactly or valueOf throws.
    runner.setStatus(AgentRunnerStatus.valueOf(params.getStringOrDefault(
        "status", AgentRunnerStatus.ACTIVE.toString())));
    // The prompt id is written straight to the R_PROMPT_ID attribute without being looked up.
    runner.setAttribute("R_PROMPT_ID", params.getString("promptId"));
    runner.save();

    return runner.toJson(JsonMode.PAGE);
  }

  @Transactional
  @AccessControl2(roles = Role.ADMIN, method = HttpMethod.POST)
  public void remove(AgentRunner runner) {
    // Unlike action removal, no in-use check runs before deletion.
    AgentWorkProjects.requireLeader(runner.getProjectId(), currentUser());
    runner.delete();
  }
}
