/*
 * Replaces an answer's description with HTML converted from Markdown, after checking that the
 * answer exists and is editable. It then saves the answer and returns its id and simple JSON form.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Answer;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class UpdateAnswerTool {

    private static final Logger logger = Logger.getLogger(UpdateAnswerTool.class.getName());

    public static JsonObject updateAnswer(JsonObject request) {
        String answerId = request.getString("answerId");
        if (StringUtils.isBlank(answerId)) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("answerId");
        }

        String description = request.getString("description");
        // Only null is rejected. An empty or blank description is allowed and, since MarkdownHtml
        // returns blank text unchanged, is stored as given.
        if (description == null) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("description");
        }

        Answer answer = ModelQueries.findById(Answer.class, answerId);
        if (answer == null) {
            throw ErrorType.ERROR_404.newException();
        }

        // A non-editable answer is rejected with ERROR_401 before anything changes.
        if (!answer.isEditable()) {
            throw ErrorType.ERROR_401.newException();
        }

        // Conversion happens here, so the stored description is HTML, not the raw Markdown.
        answer.setDescription(MarkdownHtml.convertMarkdown(description));
        answer.save();
        logger.info(String.format("update_answer(%s)_by_%s", answer, RequestContext.getUser()));
        return JsonResponse.buildResponse(json -> {
            json.putString("id", answer.getId());
            json.putValue("answer", answer.toJson(JsonMode.SIMPLE));
        });
    }
}
