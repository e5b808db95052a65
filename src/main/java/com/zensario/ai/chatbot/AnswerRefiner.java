/*
 * Runs a second model pass that reviews a draft chatbot answer against the same documents. When
 * that pass yields text, it overwrites the draft's content and log id in place.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.prompt.AiProviderClient;
import com.zensario.ai.prompt.Prompt;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

final class AnswerRefiner {

    static JsonObject refineAnswer(AIAssistant assistant, String prompt, JsonArray references,
                                   String preferredLanguage, JsonObject draftResult, String sessionId) {
        // A null draft yields a new object with empty content. A blank draft is returned
        // unchanged, without calling the model.
        if (draftResult == null) {
            return new JsonObject("content", "");
        }
        String draftMarkdown = StringUtils.trimToEmpty(draftResult.getString("content"));
        if (draftMarkdown.isEmpty()) {
            return draftResult;
        }

        Prompt correctionPrompt = PromptFactory.buildSelfCorrectionPrompt(assistant, prompt, references,
                preferredLanguage, draftMarkdown, draftResult.getString("logId"), sessionId);
        JsonObject revised = AiProviderClient.run(assistant.getModel(), correctionPrompt);
        String revisedMarkdown = StringUtils.trimToEmpty(revised.getString("content"));
        // A blank revision keeps the draft text, but a new logId is still copied onto the draft.
        if (!revisedMarkdown.isEmpty()) {
            draftResult.putString("content", revisedMarkdown);
        }
        if (revised.hasKey("logId")) {
            draftResult.putString("logId", revised.getString("logId"));
        }
        return draftResult;
    }
}
