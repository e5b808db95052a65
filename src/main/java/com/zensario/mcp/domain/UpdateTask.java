/*
 * Changes the title, the description or both on an existing task and saves it. The task must exist
 * and be editable. The description is given in markdown and converted before it is stored, and the
 * response carries the saved task in SIMPLE form.
 */
package com.zensario.mcp.domain;

import static com.zensario.ErrorType.ERROR_401;
import static com.zensario.ErrorType.ERROR_404;
import static com.zensario.ErrorType.REQUIRED_PARAMETER_MISSING;
import static com.zensario.mcp.domain.JsonResponse.buildResponse;
import static com.zensario.mcp.domain.MarkdownHtml.convertMarkdown;
import static org.apache.commons.lang3.StringUtils.isBlank;

import com.zensario.base.RequestContext;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.task.domain.Task;

import java.util.logging.Logger;

public class UpdateTask {

    private static final Logger log = Logger.getLogger(UpdateTask.class.getName());

    public static JsonObject updateTask(JsonObject request) {
        String taskId = request.getString("taskId");
        if (isBlank(taskId)) {
            throw REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("taskId");
        }
        Task task = Task.findById(taskId);
        if (task == null) {
            throw ERROR_404.newException();
        }
        // A task that is not editable is refused with 401 before any field of the request is read.
        if (!task.isEditable()) {
            throw ERROR_401.newException();
        }
        String title = request.getString("title");
        String description = request.getString("description");
        // A field counts as present when it is not null, so an empty title or description is
        // applied as given. The request is rejected only when both are absent.
        if (title == null && description == null) {
            throw REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("title or description");
        }
        if (title != null) {
            task.setTitle(title);
        }
        if (description != null) {
            task.setDescription(convertMarkdown(description));
        }
        task.save();
        log.info(String.format("update_task(%s)_by_%s", task, RequestContext.getUser()));
        return buildResponse(response -> {
            response.putString("id", task.getId());
            response.putValue("task", task.toJson(JsonMode.SIMPLE));
        });
    }
}
