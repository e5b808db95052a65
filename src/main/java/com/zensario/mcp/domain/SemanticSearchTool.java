/*
 * Sends the user's prompt to every active chatbot assistant the user can access and merges their
 * answers into element references. The AI preference must be configured. Each chatbot is called in
 * turn with a fresh ChatbotService, and ElementReferenceBuilder gathers all the responses before
 * the results are returned.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.ai.chatbot.ChatbotService;
import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.AIAssistantStatus;
import com.zensario.ai.domain.AIAssistantType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SemanticSearchTool {

    private static final Logger logger = Logger.getLogger(SemanticSearchTool.class.getName());

    public static JsonObject semanticSearch(JsonObject request) {
        String query = request.getString("prompt");
        if (StringUtils.isBlank(query)) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("prompt");
        }

        // With AI not configured, the call fails with ERROR_401 before any query or chatbot call.
        if (!Preference.ENABLE_AI.configured()) {
            throw ErrorType.ERROR_401.newException();
        }

        User user = RequestContext.getUser();
        // Filtering by type and status happens in the query; access for the user is checked
        // afterwards, in memory.
        List<AIAssistant> chatbots = ModelQueries.findAll(AIAssistant.class, condition -> {
            condition.addEqual("R_TYPE", AIAssistantType.CHATBOT);
            condition.addEqual("R_STATUS", AIAssistantStatus.ACTIVE);
        }).stream().filter(chat -> chat.isAccessibleTo(user)).collect(Collectors.toList());

        logger.info(String.format("semantic_search(chatbots=%d)_by_%s", chatbots.size(), user));

        ElementReferenceBuilder contentBuffer = new ElementReferenceBuilder();
        // Calls run one after another; with no accessible chatbots, the results come from an empty
        // builder.
        for (AIAssistant chatbot : chatbots) {
            JsonObject req = new JsonObject();
            req.putString("prompt", query);

            var chatbotService = new ChatbotService();
            JsonObject response = chatbotService.chat(chatbot, req);
            contentBuffer.load(response);
        }
        return JsonResponse.buildResponse(json -> json.putValue("results", contentBuffer.toElements()));
    }
}
