/*
 * Turns a model result into the chatbot's reply JSON. The trimmed Markdown is kept under markdown
 * and its rendered HTML under content. The log id, the references and the assistant's channel are
 * added only when present.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AIAssistant;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.markdown.domain.MarkdownToHtmlConverter;
import com.zensario.model.Model;

import org.apache.commons.lang3.StringUtils;

final class ResponseBuilder {

    static JsonObject toResponse(AIAssistant assistant, JsonObject jsonObject, JsonArray references) {
        String markdown = StringUtils.trimToEmpty(jsonObject.getString("content"));
        // The converter's output pieces are joined with no separator into one HTML string.
        String html = String.join("", new MarkdownToHtmlConverter().convert(markdown));
        JsonObject json = new JsonObject("content", html);
        json.putString("markdown", markdown);
        if (jsonObject.hasKey("logId")) {
            json.putString("logId", jsonObject.getString("logId"));
        }

        if (references != null) {
            json.putValue("references", references);
        }

        Model channel = assistant.getChannel();
        if (channel != null) {
            json.putValue("channel", channel.toJson(JsonMode.SIMPLE));
        }

        return json;
    }
}
