/*
 * Adds an answer to a task on behalf of the current user. The task must exist and be viewable by
 * that user. The markdown description is converted before it is stored, and the response carries
 * the new answer in SIMPLE form.
 */
package com.zensario.mcp.domain;

import static com.zensario.ErrorType.ERROR_401;
import static com.zensario.ErrorType.REQUIRED_PARAMETER_MISSING;
import static com.zensario.ErrorType.TASK_NOT_EXIST;
import static com.zensario.mcp.domain.JsonResponse.buildResponse;
import static com.zensario.mcp.domain.MarkdownHtml.convertMarkdown;
import static org.apache.commons.lang3.StringUtils.isBlank;

import com.zensario.base.RequestContext;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.task.domain.Answer;
import com.zensario.task.domain.AnswerType;
import com.zensario.task.domain.Task;

import java.util.logging.Logger;

public class CreateAnswer {

    private static final Logger log = Logger.getLogger(CreateAnswer.class.getName());

    public static JsonObject create(JsonObject request) {
        String taskId = request.getString("taskId");
        if (isBlank(taskId)) {
            throw REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("taskId");
        }
        String markdown = request.getString("description");
        // Blank descriptions are rejected here, so every answer created through this path has some
        // text.
        if (isBlank(markdown)) {
            throw REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("description");
        }
        Task task = Task.findById(taskId);
        if (task == null) {
            throw TASK_NOT_EXIST.newException();
        }
        // Viewing rights are enough to add an answer; no edit permission is checked.
        if (!task.canView(RequestContext.getUser())) {
            throw ERROR_401.newException();
        }
        Answer answer = new Answer();
        answer.setType(AnswerType.ANSWER);
        answer.setDescription(convertMarkdown(markdown));
        // The answer is attached through the task, and its id is read only after that, for the log
        // line and the response.
        task.addAnswer(answer);
        log.info(String.format("create_answer(%s)_in_task(%s)_by_%s", answer, task, RequestContext.getUser()));
        return buildResponse(response -> {
            response.putString("id", answer.getId());
            response.putValue("answer", answer.toJson(JsonMode.SIMPLE));
        });
    }
}
