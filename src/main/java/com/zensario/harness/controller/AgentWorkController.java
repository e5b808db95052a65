/*
 * Admin endpoints for agent work items: a filtered, paginated list, view and form pages, saving,
 * single and batch status changes, rework requests, and a three-step edit of a pending rework
 * instruction. Project-level checks run before anything is read or changed. Reading needs the
 * project to be accessible to the current user. Writing needs the user to be the project leader.
 * Status changes go through isStatusApplicable, and BLOCKED and FAILED also need a reason. The
 * rework-edit steps move the work between REWORK_REQUESTED and BLOCKED, so they must be called in
 * order: prepare, then update or cancel.
 */
package com.zensario.harness.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.tool.text.TextUtils;
import com.zensario.harness.AgentAction;
import com.zensario.harness.AgentRunner;
import com.zensario.harness.AgentWork;
import com.zensario.harness.AgentWorkLog;
import com.zensario.harness.AgentWorkLogType;
import com.zensario.harness.AgentWorkStatus;
import com.zensario.harness.AgentWorkType;
import com.zensario.harness.AgentWorkProjects;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonConverter;
import com.zensario.model.ConditionClauseType;
import com.zensario.model.ConditionGroup;
import com.zensario.model.SortType;
import com.zensario.model.ModelQueries;
import com.zensario.model.PageList;
import com.zensario.model.OrderBy;
import com.zensario.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AgentWorkController extends BaseController {

    @AccessControl2(roles = Role.ADMIN)
    public JsonObject page(User user, JsonObject params) {
        // A page value of 0 is mapped to 1, so pages are 1-based here. Negative values are not
        // changed.
        int page = params.getInt("page");
        if (page == 0) {
            page = 1;
        }

        ConditionGroup conditionGroup = new ConditionGroup();

        // project
        String projectId = params.getString("projectId");
        // An explicit project is checked for read access before it is used as a filter. Without
        // one, the listing is limited to the user's reachable projects by
        // AgentWorkProjects.applyAccessFilter.
        if (StringUtils.isNotBlank(projectId)) {
            checkProjectRead(projectId);
            conditionGroup.addCondition(condition -> condition.addEqual("R_PROJECT_ID", projectId));
        } else {
            conditionGroup.addCondition(condition -> AgentWorkProjects.applyAccessFilter(condition, user));
        }

        // status
        String status = params.getString("status");
        if (StringUtils.isNotBlank(status)) {
            // valueOf needs the exact constant name. Any other text throws instead of being
            // ignored.
            conditionGroup.addCondition(condition -> condition.addEqual("R_STATUS", AgentWorkStatus.valueOf(status)));
        }

        // search
        JsonObject search = params.getObject("query");
        if (search != null && StringUtils.isNotBlank(search.getString("query"))) {
            // The query text is matched against either the name or the target id, so a hit in
            // either column keeps the row.
            conditionGroup.addCondition(ConditionClauseType.OR, condition -> {
                condition.addLike("R_NAME", search.getString("query"));
                condition.addLike("R_TARGET_ID", search.getString("query"));
            });
        }

        // order
        OrderBy orderBy = new OrderBy(TextUtils.toSnakeCase(params.getStringOrDefault("id", "createTime")), SortType.valueOf(params.getStringOrDefault("sortMode", "DESC").toUpperCase()));

        // The sort column comes from "id", defaulting to createTime and passed through
        // TextUtils.toSnakeCase. The sort mode defaults to DESC and is uppercased before
        // SortType.valueOf, so "asc" works but an unknown mode throws.
        PageList<AgentWork> agentWorks = ModelQueries.paginate(AgentWork.class, conditionGroup.toCondition(), orderBy, page);
        return agentWorks.toPageJson();
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult view(AgentWork agentWork) {
        // Viewing needs only read access, unlike the form pages and mutations, which need leader
        // rights.
        checkProjectRead(agentWork.getProjectId());
        JsonObject attributes = new JsonObject();
        attributes.putValue("agentWork", agentWork.toJson(JsonMode.VIEW));

        // logs
        attributes.putValue("logs", JsonConverter.toJsonArrayWithMode(AgentWorkLog.findAll(agentWork), JsonMode.VIEW));

        // The status list depends on the work's current status. The runner and action lists are
        // scoped to the work's project.
        putStatusValues(attributes, agentWork);
        putAgentRunnerValues(attributes, agentWork.getProject());
        putAgentActionValues(attributes, agentWork.getProject());
        return new ViewResult("AgentWork", attributes);
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult create(Project project) {
        // Leader rights are checked here and again inside renderForm.
        checkProjectWrite(project.getId());
        return renderForm(null, project);
    }

    @AccessControl2(roles = Role.ADMIN)
    public JsonObject options() {
        JsonObject json = new JsonObject();

        // projects
        json.putArray("projectValues", array -> {
            // The accessible project list is fetched separately for each of the two arrays.
            List<Project> projects = AgentWorkProjects.listAccessible(currentUser());
            projects.forEach(project -> array.addObject(object -> {
                object.putString("name", project.getName());
                object.putString("value", project.getId());
            }));
        });
        json.putArray("agentRunnerValues", array -> {
            List<Project> projects = AgentWorkProjects.listAccessible(currentUser());
            for (Project project : projects) {
                List<AgentRunner> agentRunners = AgentRunner.listByProject(project);
                agentRunners.forEach(agentRunner -> array.addObject(object -> {
                    object.putString("name", agentRunner.getName());
                    object.putString("value", agentRunner.getId());
                    // Each runner carries its projectId, so a client can narrow the runner list to
                    // the chosen project.
                    object.putString("projectId", project.getId());
                }));
            }
        });

        return json;
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult update(AgentWork agentWork) {
        checkWorkProject(agentWork);
        return renderForm(agentWork, agentWork.getProject());
    }

    /**
     * A null agentWork means a create form, and the "agentWork" key is then left out. A null
     * project throws ILLEGAL_STATE before any attributes are built.
     */
    private ViewResult renderForm(AgentWork agentWork, Project project) {
        if (project == null) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }
        checkProjectWrite(project.getId());
        JsonObject attributes = new JsonObject();

        // project
        attributes.putValue("project", project.toJson(JsonMode.SIMPLE));

        if (agentWork != null) {
            attributes.putValue("agentWork", agentWork.toJson(JsonMode.FORM));
        }

        // types
        attributes.putArray("typeValues", array -> {
            for (AgentWorkType type : AgentWorkType.values()) {
                array.addValue(type.toJson());
            }
        });

        // With a null agentWork, RUNNING is left out of the status choices.
        putStatusValues(attributes, agentWork);
        putAgentRunnerValues(attributes, project);
        putAgentActionValues(attributes, project);
        return new ViewResult("AgentWorkForm", attributes);
    }

    private void putStatusValues(JsonObject attributes, AgentWork agentWork) {
        attributes.putArray("statusValues", array -> {
            for (AgentWorkStatus status : AgentWorkStatus.values()) {
                if (isStatusApplicable(status, agentWork)) {
                    array.addValue(status.toJson());
                }
            }
        });
    }

    /**
     * RUNNING is applicable only when the work is already RUNNING; every other status is always
     * applicable. For example, a BLOCKED work asking for RUNNING gets false, while a RUNNING work
     * asking for RUNNING gets true.
     */
    private static boolean isStatusApplicable(AgentWorkStatus status, AgentWork agentWork) {
        if (status == AgentWorkStatus.RUNNING) {
            if (agentWork == null || agentWork.getStatus() != status) {
                return false;
            }
        }
        return true;
    }

    private static void putAgentRunnerValues(JsonObject attributes, Project project) {
        attributes.putArray("agentRunnerValues", array -> {
            // Runners are looked up by project id. The runners in options() are looked up through
            // the Project object.
            List<AgentRunner> adapters = AgentRunner.listByProjectId(project.getId());
            adapters.forEach(adapter -> array.addObject(object -> {
                object.putString("name", adapter.getName());
                object.putString("value", adapter.getId());
            }));
        });
    }

    private static void putAgentActionValues(JsonObject attributes, Project project) {
        attributes.putArray("agentActionValues", array -> {
            List<AgentAction> agentActions = AgentAction.listByProject(project);
            // Beyond name and value, each action carries its type, icon and guide for the client
            // to display.
            agentActions.forEach(agentAction -> array.addObject(object -> {
                object.putString("name", agentAction.getName());
                object.putString("value", agentAction.getId());
                object.putEnum("type", agentAction.getType());
                object.putString("icon", agentAction.getIcon());
                object.putString("guide", agentAction.getGuide());
            }));
        });
    }

    @Transactional
    @AccessControl2(roles = Role.ADMIN)
    public JsonObject save(JsonObject json) {
        // A blank id starts a new work; otherwise the existing one is loaded.
        String id = json.getString("id");
        AgentWork agentWork;
        if(StringUtils.isBlank(id)) {
            agentWork = new AgentWork();
        } else {
            agentWork = ModelQueries.getById(AgentWork.class, id);
        }
        // An existing work is checked against its stored project. A new one is checked against the
        // projectId in the request.
        if(agentWork.isPersistent()) {
            checkWorkProject(agentWork);
        } else {
            checkProjectWrite(json.getString("projectId"));
        }

        agentWork.setName(json.getString("name"));
        // The project is set only on a new work, so save cannot move an existing work to another
        // project.
        if(!agentWork.isPersistent()) {
            agentWork.setAttribute("R_PROJECT_ID", json.getString("projectId"));
        }
        agentWork.setAttribute("R_AGENT_RUNNER_ID", json.getString("agentRunnerId"));
        // A missing or unknown type makes valueOf throw, and nothing is saved after that point.
        agentWork.setType(AgentWorkType.valueOf(json.getString("type")));
        agentWork.setTargetId(json.getString("targetId"));
        agentWork.setInstruction(json.getString("instruction"));
        String modeActionId = json.getString("modeActionId");
        // A blank modeActionId is stored as null, clearing any earlier value.
        agentWork.setConfig("modeActionId", StringUtils.isBlank(modeActionId) ? null : modeActionId);

        // The whole post-action list is replaced. An absent array leaves the work with an empty
        // list.
        agentWork.setPostActionIds(readPostActionIds(json));

        agentWork.save();

        return agentWork.toJson(JsonMode.SIMPLE);
    }

    /**
     * The order and duplicates of the request array are kept. A missing array yields an empty,
     * non-null list.
     */
    private static List<String> readPostActionIds(JsonObject jsonObject) {
        List<String> postActionIds = new ArrayList<>();
        JsonArray array = jsonObject.getArray("postActionIds");
        if(array != null) {
            array.forEachString(postActionIds::add);
        }
        return postActionIds;
    }

    @Transactional
    @AccessControl2(roles = Role.ADMIN, method = HttpMethod.POST)
    public void updateStatus(AgentWork agentWork, JsonObject json) {
        checkWorkProject(agentWork);

        // Checks run in order: access, then applicability, then the reason. Only after all of them
        // pass is the status changed and saved.
        AgentWorkStatus status = AgentWorkStatus.valueOf(json.getString("status"));
        if(!isStatusApplicable(status, agentWork)) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }

        String reason = json.getString("reason");
        // BLOCKED and FAILED need a non-blank reason. For other statuses a reason is optional and
        // is still logged as a note when given.
        if(requiresReason(status)) {
            if(StringUtils.isBlank(reason)) {
                throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("reason");
            }
        }

        agentWork.transitionStatus(status);
        agentWork.save();

        // The note is written after the work is saved. A blank reason writes no log.
        addNoteLog(agentWork, reason);
    }

    private static boolean requiresReason(AgentWorkStatus status) {
        return status == AgentWorkStatus.BLOCKED || status == AgentWorkStatus.FAILED;
    }

    @Transactional
    @AccessControl2(roles = Role.ADMIN, method = HttpMethod.POST)
    public void remove(AgentWork agentWork) {
        checkWorkProject(agentWork);
        agentWork.delete();
    }

    @Transactional
    @AccessControl2(roles = Role.ADMIN, method = HttpMethod.POST)
    public void updateStatusBatch(JsonObject json) {
        // Status and reason are validated once, before any work is loaded, so a missing reason
        // fails before anything changes.
        AgentWorkStatus validStatus = AgentWorkStatus.valueOf(json.getString("status"));
        String reason = json.getString("reason");
        if(requiresReason(validStatus)) {
            if(StringUtils.isBlank(reason)) {
                throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("reason");
            }
        }

        JsonArray agentWorkIds = json.getArray("agentWorkIds");
        if (agentWorkIds != null && !agentWorkIds.isEmpty()) {
            // Each id is loaded and access-checked on its own. The first failing id throws, and
            // later ids are not processed. The same reason is logged as a note on each work.
            agentWorkIds.forEachString(agentWorkId -> {
                AgentWork agentWork = ModelQueries.getById(AgentWork.class, agentWorkId);
                checkWorkProject(agentWork);
                if(!isStatusApplicable(validStatus, agentWork)) {
                    throw ErrorType.ILLEGAL_STATE.newException();
                }
                agentWork.transitionStatus(validStatus);
                agentWork.save();

                addNoteLog(agentWork, reason);
            });
        } else {
            // A missing or empty id array is reported as a missing agentWorkIds parameter.
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("agentWorkIds");
        }
    }

    @Transactional
    @AccessControl2(roles = Role.ADMIN, method = HttpMethod.POST)
    public void rework(AgentWorkLog agentWorkLog, JsonObject json) {
        // The work is taken from the given log, and access is checked on that work's project.
        AgentWork agentWork = agentWorkLog.getAgentWork();
        checkWorkProject(agentWork);

        // The runner is replaced only when a non-blank agentRunnerId is sent; otherwise the
        // current runner stays.
        applyAgentRunnerId(agentWork, json);

        String content = json.getString("content");
        // Blank content reuses the given log: it becomes an INSTRUCTION log with the request's
        // post actions, and its content is left as it is. Non-blank content adds a new instruction
        // log instead.
        if(StringUtils.isBlank(content)) {
            // use existing log
            agentWorkLog.setType(AgentWorkLogType.INSTRUCTION);
            agentWorkLog.setPostActionIds(readPostActionIds(json));
            agentWorkLog.save();
        } else {
            // create new log
            createInstructionLog(agentWork, content, json);
        }

        // The status is set directly, without the transitionStatus call used by the status
        // endpoints.
        agentWork.setStatus(AgentWorkStatus.REWORK_REQUESTED);
        agentWork.save();
    }

    @Transactional
    @AccessControl2(roles = Role.ADMIN, method = HttpMethod.POST)
    public void reworkAgentWork(AgentWork agentWork, JsonObject json) {
        checkWorkProject(agentWork);

        applyAgentRunnerId(agentWork, json);

        // Unlike rework, a new instruction log is always created here, whatever the content is.
        createInstructionLog(agentWork, json.getString("content"), json);

        agentWork.setStatus(AgentWorkStatus.REWORK_REQUESTED);
        agentWork.save();
    }

    private static void applyAgentRunnerId(AgentWork agentWork, JsonObject json) {
        String agentRunnerId = json.getString("agentRunnerId");
        if (StringUtils.isNotBlank(agentRunnerId)) {
            agentWork.setAttribute("R_AGENT_RUNNER_ID", agentRunnerId);
        }
    }

    /**
     * The post-action ids for the new log come from the same request JSON as its other settings.
     */
    private void createInstructionLog(AgentWork agentWork, String content, JsonObject json) {
        AgentWorkLog log = new AgentWorkLog();
        log.setAgentWork(agentWork);
        log.setType(AgentWorkLogType.INSTRUCTION);
        log.setContent(content);
        log.setPostActionIds(readPostActionIds(json));
        log.save();
    }

    /**
     * Blank content is skipped, so callers can pass an optional reason without checking it first.
     */
    private static void addNoteLog(AgentWork agentWork, String content) {
        if(StringUtils.isBlank(content)) {
            return;
        }
        AgentWorkLog log = new AgentWorkLog();
        log.setAgentWork(agentWork);
        log.setType(AgentWorkLogType.NOTE);
        log.setContent(content);
        log.save();
    }

    @Transactional
    @AccessControl2(roles = Role.ADMIN, method = HttpMethod.POST)
    public void prepareReworkLogUpdate(AgentWorkLog agentWorkLog) {
        // Prepare is the first step of editing a pending instruction. It accepts only
        // REWORK_REQUESTED and parks the work in BLOCKED. updateReworkLog then requires BLOCKED,
        // and cancelReworkLogUpdate undoes the park.
        AgentWork agentWork = findReworkableWork(agentWorkLog);
        if(agentWork.getStatus() != AgentWorkStatus.REWORK_REQUESTED) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }

        agentWork.setStatus(AgentWorkStatus.BLOCKED);
        agentWork.save();
    }

    @Transactional
    @AccessControl2(roles = Role.ADMIN, method = HttpMethod.POST)
    public void updateReworkLog(AgentWorkLog agentWorkLog, JsonObject json) {
        AgentWork agentWork = findReworkableWork(agentWorkLog);
        if(agentWork.getStatus() != AgentWorkStatus.BLOCKED) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }

        // Content and post actions are overwritten with the request's values, and the work returns
        // to REWORK_REQUESTED.
        agentWorkLog.setContent(json.getString("content"));
        agentWorkLog.setPostActionIds(readPostActionIds(json));
        agentWorkLog.save();

        agentWork.setStatus(AgentWorkStatus.REWORK_REQUESTED);
        agentWork.save();
    }

    @Transactional
    @AccessControl2(roles = Role.ADMIN, method = HttpMethod.POST)
    public void cancelReworkLogUpdate(AgentWorkLog agentWorkLog) {
        AgentWork agentWork = findReworkableWork(agentWorkLog);
        // Any status other than BLOCKED leaves the work untouched, so a repeated cancel does
        // nothing.
        if(agentWork.getStatus() == AgentWorkStatus.BLOCKED) {
            agentWork.setStatus(AgentWorkStatus.REWORK_REQUESTED);
            agentWork.save();
        }
    }

    /**
     * Only an INSTRUCTION log whose elapsed value is exactly 0 can be edited. Any other type or
     * elapsed value throws ILLEGAL_STATE after the leader check.
     */
    private AgentWork findReworkableWork(AgentWorkLog agentWorkLog) {
        AgentWork agentWork = agentWorkLog.getAgentWork();
        checkWorkProject(agentWork);
        if(agentWorkLog.getType() != AgentWorkLogType.INSTRUCTION) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }
        if(agentWorkLog.getElapsed() != 0) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }
        return agentWork;
    }

    private void checkProjectRead(String projectId) {
        // Read access uses requireAccessible, while checkProjectWrite uses the stricter
        // requireLeader.
        AgentWorkProjects.requireAccessible(projectId, currentUser());
    }

    private void checkWorkProject(AgentWork agentWork) {
        // Access follows the project stored on the work, not any project id sent in the request.
        checkProjectWrite(agentWork.getProjectId());
    }

    private void checkProjectWrite(String projectId) {
        AgentWorkProjects.requireLeader(projectId, currentUser());
    }
}
