package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.task.domain.Task;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Produces task details for MCP
 *
 */
public class TaskDetails {

  private static final Logger logger = Logger.getLogger(TaskDetails.class.getName());

  /**
   * Produces task details for MCP
   * 
   * <p>(1) Asserts that task exists and the current user may view it
   * <p>(2) Omits answers unless param `includeAnswers` is true
   * 
   * @param params
   * @return JSON document representing task and optional answers
   */
  public static JsonObject getTask(JsonObject params) {
    final String taskId = params.getString("taskId");
    // isBlank also rejects empty and whitespace-only IDs, not only null.
    if (StringUtils.isBlank(taskId)) {
      throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("taskId");
    }
    final Task task = Task.findById(taskId);
    if (null == task) {
      throw ErrorType.TASK_NOT_EXIST.newException();
    }
    // Existence is checked before permission, so an unknown ID gives TASK_NOT_EXIST and an
    // existing task the user may not view gives ERROR_401.
    if (!task.canView(RequestContext.getUser())) {
      throw ErrorType.ERROR_401.newException();
    }
    final boolean includeAnswers = params.isTrue("includeAnswers");
    logger.info(String.format("get_task(%s)_includeAnswers(%s)_by_%s", task, includeAnswers,
            RequestContext.getUser()));

    return JsonResponse.buildResponse(json -> {
      final JsonObject taskJson = task.toJson(JsonMode.MCP);
      // Answers are nested inside the task object rather than at the top level of the response.
      if (includeAnswers) {
        taskJson.putArray("answers", answers -> task.getAnswers().forEach(answer
                -> answers.addValue(answer.toJson(JsonMode.SIMPLE))));
      }
      json.putValue("task", taskJson);
    });
  }

}
