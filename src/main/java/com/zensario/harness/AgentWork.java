/*
 * Persists one unit of agent work: a typed target, an instruction, a runner assignment and a
 * status. The mode action id, the post-action ids, the running start time and other settings are
 * kept in the config object. transitionStatus moves the status along and writes timing into the
 * latest AgentWorkLog. save and update first validate the runner and the actions, then write, then
 * notify through AgentWorkNotifier when the status differs from the one first loaded. Chapter
 * mappings of type AGENT_WORK_CHAPTER attach guideline chapters, and toJson builds a different
 * shape for each JsonMode.
 */
package com.zensario.harness;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.Mapping;
import com.zensario.base.domain.MappingType;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.model.annotation.OnSave;
import com.zensario.project.Project;
import com.zensario.task.domain.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

@OnSave(handler = AgentWorkBeforeDelete.class)
public class AgentWork extends Model {
	private static final long serialVersionUID = 1L;
	private static final String MODE_ACTION_ID = "modeActionId";
	private static final String RUNNING_START_TIME = "runningStartTime";

	private String name;
	private AgentWorkType type;
	private String targetId;
	private String instruction;
	private AgentWorkStatus status;

	public static List<AgentWork> listByProjectId(String projectId) {
		return queryWork(condition -> {
			condition.addEqual("R_PROJECT_ID", projectId);
		});
	}

	public static List<AgentWork> listByProjectRunnerStatus(String projectId, String runnerId, AgentWorkStatus status) {
		return queryWork(condition -> {
			applyProjectAndRunner(condition, projectId, runnerId);
			condition.addEqual("R_STATUS", status);
		});
	}

	/**
	 * Only work in REWORK_REQUESTED or READY status is returned.
	 */
	public static List<AgentWork> listActiveByProjectAndRunner(String projectId, String runnerId) {
		return queryWork(condition -> {
			applyProjectAndRunner(condition, projectId, runnerId);
			condition.addInValues("R_STATUS", AgentWorkStatus.REWORK_REQUESTED, AgentWorkStatus.READY);
		});
	}

	/**
	 * Every list query shares this ordering, oldest creation time first, so callers get work in
	 * the order it was created.
	 */
	private static List<AgentWork> queryWork(Consumer<Condition> conditionFactory) {
		return ModelQueries.findAll(AgentWork.class, conditionFactory, OrderBy.asc("R_CREATE_TIME"));
	}

	private static void applyProjectAndRunner(Condition condition, String projectId, String runnerId) {
		condition.addEqual("R_PROJECT_ID", projectId);
		condition.addEqual("R_AGENT_RUNNER_ID", runnerId);
	}

	public String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public AgentWorkType getType() {
		if (type == null) {
			return AgentWorkType.TASK;
		}
		return type;
	}

	public final void setType(AgentWorkType type) {
		this.type = type;
	}

	public String getTargetId() {
		return targetId;
	}

	public final void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getInstruction() {
		return instruction;
	}

	public final void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	public String getProjectId() {
		return getStringAttribute("R_PROJECT_ID");
	}

	public Project getProject() {
		return ModelQueries.findById(Project.class, getProjectId());
	}

	public String getAgentRunnerId() {
		return getStringAttribute("R_AGENT_RUNNER_ID");
	}

	public AgentRunner getAgentRunner() {
		return ModelQueries.findById(AgentRunner.class, getAgentRunnerId());
	}

	public String getIp() {
		return getStringAttribute("R_IP");
	}

	/**
	 * An unset status reads as INIT. isStatusChanged compares against this value, so a null field
	 * counts as INIT.
	 */
	public AgentWorkStatus getStatus() {
		if (status == null) {
			return AgentWorkStatus.INIT;
		}
		return status;
	}

	public final void setStatus(AgentWorkStatus status) {
		this.status = status;
	}

	/**
	 * This method does not save the work itself, so the caller must persist it. Entering RUNNING
	 * from another status stamps the start time in config, while re-entering RUNNING keeps the
	 * earlier stamp. Leaving RUNNING for REVIEW_REQUESTED writes the elapsed milliseconds onto the
	 * latest log and saves that log at once.
	 */
	public final void transitionStatus(AgentWorkStatus nextStatus) {
		AgentWorkStatus previous = getStatus();
		if (nextStatus == AgentWorkStatus.RUNNING && previous != AgentWorkStatus.RUNNING) {
			long running = System.currentTimeMillis();
			setConfig(RUNNING_START_TIME, running);
		}
		if (previous == AgentWorkStatus.RUNNING && nextStatus == AgentWorkStatus.REVIEW_REQUESTED) {
			long start = getRunningStartTime();
			if (start > 0) {
				// Example: a start at 10,000 ms and a current time of 13,500 ms write 3,500 to the
				// log. The value is capped at Integer.MAX_VALUE because setElapsed takes an int. A
				// start of zero or less skips the log update.
				long elapsed = System.currentTimeMillis() - start;
				if (elapsed > Integer.MAX_VALUE) {
					elapsed = Integer.MAX_VALUE;
				}
				AgentWorkLog log = AgentWorkLog.findLatest(this);
				if (log != null) {
					log.setElapsed((int) elapsed);
					log.save();
				}
			}
		}
		// Assigned last so that both checks above see the previous status.
		status = nextStatus;
	}

	public long getRunningStartTime() {
		return getConfigObject().getLong(RUNNING_START_TIME);
	}

	private List<String> getMappedChapterIds() {
		return new ArrayList<>(Mapping.getTargetIds(MappingType.AGENT_WORK_CHAPTER, this));
	}

	/**
	 * Mapped ids whose chapter does not resolve are dropped rather than returned as null.
	 */
	public List<Chapter> getMappedChapters() {
		List<Chapter> chapters = new ArrayList<>();
		for (String id : getMappedChapterIds()) {
			Chapter chapter = Chapter.findById(id);
			if (chapter != null) {
				chapters.add(chapter);
			}
		}
		return chapters;
	}

	/**
	 * Merges project chapters with mapped chapters by id and keeps first-insertion order. With
	 * project chapters A, B and mapped chapters B, C, the result is A, B, C: B keeps its place
	 * from the project list, but its object comes from the mapped list.
	 */
	public List<Chapter> getGuidelineChapters() {
		Map<String, Chapter> chapters = new LinkedHashMap<>();
		Project project = getProject();
		if (project != null) {
			for (Chapter chapter : AgentWorkProjects.listChapters(project)) {
				chapters.put(chapter.getId(), chapter);
			}
		}
		for (Chapter chapter : getMappedChapters()) {
			chapters.put(chapter.getId(), chapter);
		}
		return new ArrayList<>(chapters.values());
	}

	public String getModeActionId() {
		return getConfigString(MODE_ACTION_ID, null);
	}

	public AgentAction getModeAction() {
		String actionId = getModeActionId();
		if (StringUtils.isBlank(actionId)) {
			return null;
		}
		return ModelQueries.findById(AgentAction.class, actionId);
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
	 * Checks every work in the action's project for a reference to the action, either as mode
	 * action or as post action, then falls back to AgentWorkLog. A null action is reported as
	 * unused.
	 */
	public static boolean isActionInUse(AgentAction action) {
		if (action == null) {
			return false;
		}
		for (AgentWork work : listByProjectId(action.getProjectId())) {
			if (action.getId().equals(work.getModeActionId())
					|| work.getPostActionIds().contains(action.getId())) {
				return true;
			}
		}
		return AgentWorkLog.isPostActionInUse(action);
	}

	@Override
	public boolean save() {
		validateAgentRunner();
		validateActions();
		// The change flag is evaluated before the write. A notification goes out only when the
		// write returns true and the status differs from the one first loaded.
		boolean needsNotify = isStatusChanged();
		boolean saved = super.save();
		if (saved && needsNotify) {
			new AgentWorkNotifier(this).notifyStatusChanged();
		}
		return saved;
	}

	@Override
	public final boolean update(Condition condition) {
		validateAgentRunner();
		validateActions();
		boolean needsNotify = isStatusChanged();
		boolean updated = super.update(condition);
		if (updated && needsNotify) {
			new AgentWorkNotifier(this).notifyStatusChanged();
		}
		return updated;
	}

	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject object = new JsonObject();
		object.putString("id", getId());
		object.putString("name", name);
		object.putEnum("type", getType());
		object.putString("agentRunnerId", getAgentRunnerId());
		if (mode == JsonMode.PAGE || mode == JsonMode.VIEW) {
			object.putString("ip", getIp());
		}
		object.putString("targetId", targetId);
		object.putString("instruction", instruction);
		object.putEnum("status", getStatus());
		object.putValue("config", getConfigObject());
		object.putLong("createTime", getCreateTimeInMillis());
		object.putLong("updateTime", getUpdateTimeInMillis());
		object.putString(MODE_ACTION_ID, getModeActionId());
		object.putArray("postActionIds", array -> {
			getPostActionIds().forEach(array::addString);
		});
		// Resolved action objects are added only for page, view and MCP; other modes carry just
		// the ids.
		if (mode == JsonMode.PAGE || mode == JsonMode.VIEW || mode == JsonMode.MCP) {
			object.putObject("actions", json -> {
				AgentAction modeAction = getModeAction();
				if (modeAction != null) {
					json.putValue("mode", modeAction.toJson(mode));
				}
				json.putArray("postActions", array -> {
					getPostActions().forEach(action -> array.addValue(action.toJson(mode)));
				});
			});
		}
		// FORM returns the mapped chapter ids joined by newlines. Page and view list the mapped
		// chapters, while MCP lists the merged guideline chapters, which include the project ones.
		if (mode == JsonMode.FORM) {
			object.putString("mappings", StringUtils.join(getMappedChapterIds(), "\n"));
		} else if (mode == JsonMode.PAGE || mode == JsonMode.VIEW || mode == JsonMode.MCP) {
			List<Chapter> chapters = mode == JsonMode.MCP ? getGuidelineChapters() : getMappedChapters();
			object.putArray("mappings", array -> {
				chapters.forEach(chapter -> {
					array.addObject(json -> {
						json.putEnum("type", MappingType.AGENT_WORK_CHAPTER);
						json.putString("id", chapter.getId());
						json.putString("title",
							chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
					});
				});
			});
		}
		if (mode == JsonMode.PAGE || mode == JsonMode.VIEW || mode == JsonMode.MCP) {
			Project project = getProject();
			if (project != null) {
				JsonObject projectJson = new JsonObject("id", project.getId(), "name", project.getName());
				projectJson.putBoolean("isLeader", project.isLeader(RequestContext.getUser()));
				object.putValue("project", projectJson);
			}
			AgentRunner runner = getAgentRunner();
			if (runner != null) {
				object.putValue("agentRunner", new JsonObject("id", runner.getId(), "name", runner.getName()));
			}
			// The target lookup follows the type: TASK resolves a task, while CHAPTER and
			// INSTRUCTION resolve a chapter. A target that cannot be found is left out.
			if (getType() == AgentWorkType.TASK) {
				Task task = Task.findById(targetId);
				if (task != null) {
					object.putValue("target", new JsonObject("id", task.getId(), "name", task.getTitle()));
				}
			} else if (getType() == AgentWorkType.CHAPTER) {
				Chapter chapter = Chapter.findById(targetId);
				if (chapter != null) {
					object.putValue("target", new JsonObject("id", chapter.getId(), "name",
						chapter.resolveTitle(TextMode.PLAIN_TITLE)));
				}
			} else if (getType() == AgentWorkType.INSTRUCTION) {
				Chapter chapter = Chapter.findById(targetId);
				if (chapter != null) {
					object.putValue("target", new JsonObject("id", chapter.getId(), "name",
						chapter.resolveTitle(TextMode.PLAIN_TITLE)));
				}
			}
		}
		// MCP output for work in REWORK_REQUESTED includes the instruction log from
		// AgentWorkLog.findInstruction when one exists.
		if (mode == JsonMode.MCP && getStatus() == AgentWorkStatus.REWORK_REQUESTED) {
			Model log = AgentWorkLog.findInstruction(this);
			if (log != null) {
				object.putValue("log", log.toJson(mode));
			}
		}
		return object;
	}

	private boolean isStatusChanged() {
		Object oldStatus = getInitialData("R_STATUS");
		// A null initial status counts as unchanged, so no notification follows. Both sides are
		// compared as strings, so a stored value and the enum match by name.
		return oldStatus != null && !Objects.equals(oldStatus.toString(), getStatus().toString());
	}

	private void validateAgentRunner() {
		checkAgentRunner(AgentWorkProjects.requireProject(getProjectId()));
	}

	/**
	 * Both failures use REQUIRED_PARAMETER_MISSING. One is for no runner found for the id; the
	 * other is for a runner that belongs to a different project and is reported as
	 * agentRunnerId(projectId).
	 */
	private void checkAgentRunner(Project project) {
		AgentRunner runner = getAgentRunner();
		if (runner == null) {
			throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("agentRunnerId");
		} else if (!project.getId().equals(runner.getProjectId())) {
			throw ErrorType.REQUIRED_PARAMETER_MISSING
				.newExceptionWithMessage("agentRunnerId(projectId)");
		}
	}

	/**
	 * A non-blank mode action id must resolve to an action of this project whose type is MODE.
	 * Post-action ids are validated separately by PostActionIds.
	 */
	private void validateActions() {
		String modeActionId = getModeActionId();
		AgentAction modeAction = getModeAction();
		if (StringUtils.isNotBlank(modeActionId) && modeAction == null) {
			throw ErrorType.INVALID_PARAMETER.newExceptionWithMessage(MODE_ACTION_ID);
		}
		if (modeAction != null) {
			checkActionType(modeAction, AgentActionType.MODE, MODE_ACTION_ID);
		}
		PostActionIds.validate(this, getPostActionIds());
	}

	private void checkActionType(AgentAction action, AgentActionType type, String key) {
		if (!getProjectId().equals(action.getProjectId()) || action.getType() != type) {
			throw ErrorType.INVALID_PARAMETER.newExceptionWithMessage(key);
		}
	}
}
