/*
 * Persists log entries attached to an agent work and renders them as JSON. The static finders
 * query logs by the R_AGENT_WORK_ID attribute, newest first by creation time. isPostActionInUse
 * scans those logs for references to an action. Post-action ids live in the model's config object
 * and are read, written, resolved and validated through PostActionIds. Saving checks those ids
 * against the owning work, then stamps the work's times.
 */
package com.zensario.harness;

import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.util.List;

public class AgentWorkLog extends Model {
  private static final long serialVersionUID = 1L;
  private AgentWorkLogType type;
  private int elapsed;
  private String content;

  public static List<AgentWorkLog> findAll(AgentWork agentWork) {
    return ModelQueries.findAll(AgentWorkLog.class, (condition) -> {
      condition.addEqual("R_AGENT_WORK_ID", agentWork.getId());
    }, OrderBy.desc("R_CREATE_TIME"));
  }

  /**
   * Returns the newest INSTRUCTION log of the work, or null when it has none.
   */
  public static AgentWorkLog findInstruction(AgentWork agentWork) {
    return ModelQueries.findAll(AgentWorkLog.class, (condition) -> {
      condition.addEqual("R_AGENT_WORK_ID", agentWork.getId());
      condition.addEqual("R_TYPE", AgentWorkLogType.INSTRUCTION.toString());
    }, OrderBy.desc("R_CREATE_TIME")).stream().findFirst().orElse(null);
  }

  /**
   * Results are sorted by descending creation time, so the first element is the newest log of any
   * type; null when the work has no logs.
   */
  public static AgentWorkLog findLatest(AgentWork agentWork) {
    return ModelQueries.findAll(AgentWorkLog.class, (condition) -> {
      condition.addEqual("R_AGENT_WORK_ID", agentWork.getId());
    }, OrderBy.desc("R_CREATE_TIME")).stream().findFirst().orElse(null);
  }

  /**
   * Loads every log of every work in the action's project and returns true at the first log
   * listing the action's id; a null action is never in use.
   */
  public static boolean isPostActionInUse(AgentAction action) {
    if (action == null) {
      return false;
    }

    for (AgentWork agentWork : AgentWork.listByProjectId(action.getProjectId())) {
      for (AgentWorkLog agentWorkLog : findAll(agentWork)) {
        if (agentWorkLog.getPostActionIds().contains(action.getId())) {
          return true;
        }
      }
    }

    return false;
  }

  public AgentWork getAgentWork() {
    return ModelQueries.getById(AgentWork.class, getStringAttribute("R_AGENT_WORK_ID"));
  }

  public final void setAgentWork(AgentWork agentWork) {
    this.setAttribute("R_AGENT_WORK_ID", agentWork.getId());
  }

  public AgentRunner getAgentRunner() {
    return ModelQueries.findById(AgentRunner.class, this.getStringAttribute("R_AGENT_RUNNER_ID"));
  }

  public String getIp() {
    return this.getStringAttribute("R_IP");
  }

  /**
   * A log whose type was never set reads as NOTE, here and in the JSON output.
   */
  public AgentWorkLogType getType() {
    if (this.type == null) {
      return AgentWorkLogType.NOTE;
    }
    return this.type;
  }

  public final void setType(AgentWorkLogType type) {
    this.type = type;
  }

  public int getElapsed() {
    return this.elapsed;
  }

  public final void setElapsed(int elapsed) {
    this.elapsed = elapsed;
  }

  public String getContent() {
    return this.content;
  }

  public final void setContent(String content) {
    this.content = content;
  }

  public List<String> getPostActionIds() {
    return PostActionIds.read(this);
  }

  public List<AgentAction> getPostActions() {
    return PostActionIds.resolve(getPostActionIds());
  }

  public final void setPostActionIds(List<String> postActionIds) {
    PostActionIds.write(this, postActionIds);
  }

  /**
   * Validation runs first, so a duplicate, missing, foreign-project or non-POST_ACTION id throws
   * before anything is written. The parent work's times are stamped after super.save whatever its
   * result.
   */
  @Override
  public boolean save() {
    PostActionIds.validate(getAgentWork(), getPostActionIds());
    boolean result = super.save();

    ModelQueries.stampTimesById(AgentWork.class, getStringAttribute("R_AGENT_WORK_ID"));

    return result;
  }

  @Override
  public JsonObject toJson(JsonMode mode) {
    JsonObject json = new JsonObject();
    json.putString("id", getId());
    json.putString("agentWorkId", getStringAttribute("R_AGENT_WORK_ID"));

    // The runner is embedded in SIMPLE form only when the stored runner id resolves.
    Model runner = getAgentRunner();
    if (runner != null) {
      json.putValue("agentRunner", runner.toJson(JsonMode.SIMPLE));
    }

    if (mode == JsonMode.VIEW) {
      json.putString("ip", getIp());
    }

    json.putEnum("type", getType());
    json.putInt("elapsed", this.elapsed);
    json.putString("content", this.content);

    json.putArray("postActionIds", (array) -> getPostActionIds().forEach(array::addString));

    // Resolved post actions are nested only for PAGE, VIEW and MCP; other modes carry just the raw
    // ids, and ids that no longer resolve drop out of the nested list.
    if (mode == JsonMode.PAGE || mode == JsonMode.VIEW || mode == JsonMode.MCP) {
      json.putObject("actions", (obj) -> {
        obj.putArray("postActions", (array) -> getPostActions().forEach((action) -> array.addValue(action.toJson(mode))));
      });
    }
    json.putString("creator", getCreator());
    json.putLong("createTime", this.getCreateTimeInMillis());
    return json;
  }
}
