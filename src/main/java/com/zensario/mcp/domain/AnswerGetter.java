/*
 * Returns one answer by answerId in MCP form, after checking that the request user can view the
 * task the answer belongs to.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Answer;
import com.zensario.task.domain.Task;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class AnswerGetter {

    private static final Logger logger = Logger.getLogger(AnswerGetter.class.getName());

    public static JsonObject getAnswer(JsonObject args) {
        String answerId = args.getString("answerId");
        // Blank ids, including whitespace-only ones, are rejected as missing.
        if (StringUtils.isBlank(answerId)) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("answerId");
        }
        Answer answer = ModelQueries.findById(Answer.class, answerId);
        if (answer == null) {
            throw ErrorType.ERROR_404.newException();
        }
        Task task = answer.getTask();
        // An answer with no task is refused with the same 401 as one whose task the user cannot
        // view. Logging happens only after this check passes.
        if (task != null && task.canView(RequestContext.getUser())) {

            logger.info(String.format("get_answer(%s)_by_%s", answer, RequestContext.getUser()));

            return JsonResponse.buildResponse(e -> {
                e.putValue("answer", answer.toJson(JsonMode.MCP));
            });
        } else {
            throw ErrorType.ERROR_401.newException();
        }
    }

}
