/*
 * Creates a task of type TASK in a channel the request user can access, optionally links it to
 * milestones, and adds a watch on it. createTask checks for channelId and title first. It then
 * checks that the channel exists, is accessible and has a type that supports tasks, and only then
 * saves the task. Milestone mappings and the watch are written after that save, because both refer
 * to the saved task.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.Mapping;
import com.zensario.base.domain.MappingType;
import com.zensario.base.domain.Watch;
import com.zensario.base.domain.WatchType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Channel;
import com.zensario.task.domain.Milestone;
import com.zensario.task.domain.Task;
import com.zensario.task.domain.TaskType;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class TaskCreator {

    private static final Logger logger = Logger.getLogger(TaskCreator.class.getName());

    public static JsonObject createTask(JsonObject args) {
        String channelId = args.getString("channelId");
        if (StringUtils.isBlank(channelId)) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("channelId");
        }
        String title = args.getString("title");
        if (StringUtils.isBlank(title)) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("title");
        }

        // Errors are checked in this order: a missing channel gives 404, an inaccessible channel
        // 401, and a channel type that does not support tasks ILLEGAL_STATE.
        Channel channel = ModelQueries.findById(Channel.class, channelId);
        if (channel != null) {
            if (channel.isAccessibleBy(RequestContext.getUser())) {
                if (channel.getType().support(TaskType.TASK)) {
                    final Task task = new Task();
                    task.setType(TaskType.TASK);
                    // The channel link is stored as the R_CHANNEL_ID attribute, the same column
                    // FilterTaskLister queries by.
                    task.setAttribute("R_CHANNEL_ID", channel.getId());
                    task.setTitle(title);
                    String description = args.getString("description");
                    // The optional description is converted from markdown before it is stored;
                    // when it is absent the converter receives null.
                    description = MarkdownHtml.convertMarkdown(description);
                    task.setDescription(description);
                    // The task is saved before milestones and the watch so that they can refer to
                    // it; a failure in a later step does not remove it.
                    task.save();

                    // Add to milestones
                    JsonArray milestones = args.getArray("milestoneIds");
                    // milestoneIds takes precedence; milestone is read only when milestoneIds is
                    // absent, so the two lists are never combined.
                    if (milestones == null) {
                        milestones = args.getArray("milestone");
                    }
                    if (milestones != null) {
                        milestones.forEachString(milestoneId -> {
                            Milestone milestone = ModelQueries.findById(Milestone.class, milestoneId);
                            // Milestone ids that do not resolve are skipped, and the call still
                            // succeeds.
                            if (milestone != null) {
                                Mapping.add(MappingType.TASK_MILESTONE, task, milestone);
                            }
                        });
                    }

                    // watch
                    Watch watch = new Watch();
                    // The watch records type TASK, with the new task's id as its subject.
                    watch.setType(WatchType.TASK);
                    watch.setSubject(task.getId());
                    watch.save();

                    logger.info(String.format("create_task(%s)_in_channel(%s)_by_%s", task, channel, RequestContext.getUser()));

                    return JsonResponse.buildResponse(e -> {
                        e.putString("id", task.getId());
                        // The id is returned at top level, alongside the task serialized in SIMPLE
                        // mode.
                        e.putValue("task", task.toJson(JsonMode.SIMPLE));
                    });
                } else {
                    throw ErrorType.ILLEGAL_STATE.newException();
                }
            } else {
                throw ErrorType.ERROR_401.newException();
            }
        } else {
            throw ErrorType.ERROR_404.newException();
        }
    }

}
