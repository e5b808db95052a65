/*
 * Adds and removes links between a task and milestones. After checking that the task exists and is
 * viewable by the user, it processes removals first and then additions, checking each entry
 * against milestone ownership. It answers with the ids it added, the ids it removed, and the
 * task's milestone ids as stored after both steps.
 */
package com.zensario.mcp.domain;

import static com.zensario.ErrorType.ERROR_400;
import static com.zensario.ErrorType.ERROR_401;
import static com.zensario.ErrorType.REQUIRED_PARAMETER_MISSING;
import static com.zensario.ErrorType.TASK_NOT_EXIST;
import static com.zensario.json.JsonConverter.buildObject;
import static com.zensario.model.ModelQueries.findById;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Mapping;
import com.zensario.base.domain.MappingType;
import com.zensario.json.JsonObject;
import com.zensario.task.domain.Milestone;
import com.zensario.task.domain.Task;

import java.util.LinkedHashSet;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class UpdateTaskMilestones {

    private static final Logger log = Logger.getLogger(UpdateTaskMilestones.class.getName());

    public static JsonObject updateMilestones(JsonObject request) {
        var taskId = request.getString("taskId");
        if (StringUtils.isBlank(taskId)) {
            throw REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("taskId");
        }
        var task = Task.findById(taskId);
        if (task == null) {
            throw TASK_NOT_EXIST.newException();
        }
        if (!task.canView(RequestContext.getUser())) {
            throw ERROR_401.newException();
        }
        var addArray = request.getArray("addMilestoneIds");
        var removeArray = request.getArray("removeMilestoneIds");
        // At least one of the two arrays must be present and non-empty. Blank ids inside them are
        // skipped later.
        if ((addArray == null || addArray.isEmpty()) && (removeArray == null || removeArray.isEmpty())) {
            throw REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("addMilestoneIds or removeMilestoneIds");
        }
        // Insertion-ordered sets drop repeated ids but keep the order in which they first
        // appeared, for the log and the response.
        var addedMilestoneIds = new LinkedHashSet<String>();
        var removedMilestoneIds = new LinkedHashSet<String>();
        if (removeArray != null) {
            removeArray.forEachString(milestoneId -> {
                if (StringUtils.isBlank(milestoneId)) {
                    return;
                }
                var milestone = findById(Milestone.class, milestoneId);
                // A milestone id that matches nothing is not refused: its mapping is still removed
                // and the id is reported as removed. Only an existing milestone the user does not
                // own gives 400.
                if (milestone != null && !milestone.isOwner(RequestContext.getUser())) {
                    throw ERROR_400.newException();
                }
                Mapping.remove(buildObject(mapping -> {
                    mapping.putEnum("type", MappingType.TASK_MILESTONE);
                    mapping.putString("from", task.getId());
                    mapping.putString("to", milestoneId);
                }));
                removedMilestoneIds.add(milestoneId);
            });
        }
        // Additions run after removals, so an id that appears in both arrays ends up linked.
        if (addArray != null) {
            addArray.forEachString(milestoneId -> {
                if (StringUtils.isBlank(milestoneId)) {
                    return;
                }
                var milestone = findById(Milestone.class, milestoneId);
                // Unlike removal, adding requires the milestone to exist and be owned by the user.
                if (milestone == null || !milestone.isOwner(RequestContext.getUser())) {
                    throw ERROR_400.newException();
                }
                // An existing link is not added again, but the id is still reported as added.
                if (!Mapping.exists(task, milestone)) {
                    Mapping.add(task, milestone);
                }
                addedMilestoneIds.add(milestoneId);
            });
        }
        log.info(String.format("update_milestones_task(%s)_added(%s)_removed(%s)_by_%s",
                task.getId(), addedMilestoneIds, removedMilestoneIds, RequestContext.getUser()));
        return JsonResponse.buildResponse(response -> {
            response.putString("taskId", task.getId());
            response.putArray("addedMilestoneIds", array -> addedMilestoneIds.forEach(array::addString));
            response.putArray("removedMilestoneIds", array -> removedMilestoneIds.forEach(array::addString));
            // The milestone ids are read back after the changes, so they also include links this
            // request did not touch.
            response.putArray("milestoneIds", array -> Mapping.getTargetIds(MappingType.TASK_MILESTONE,
                    task).forEach(array::addString));
        });
    }
}
