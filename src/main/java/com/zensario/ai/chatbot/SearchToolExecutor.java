/*
 * Runs the model's search_documents tool call by issuing a nested chat request with the stored
 * conversation history, then summarises the hits as numbered text for the model. Any other tool
 * name yields an empty-text result. The returned ToolResult carries both that summary and the
 * full, untruncated contents of the listed hits.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AIAssistant;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

final class SearchToolExecutor
{
    /**
     * Put into every nested search body as given, for each call this executor handles.
     */
    private final JsonArray history;

    SearchToolExecutor(JsonArray history)
    {
        this.history = history;
    }

    final ToolResult executeTool(AIAssistant assistant, JsonObject context, String toolName, JsonObject input, String parentLogId)
    {
        if ("search_documents".equals(toolName))
        {
            String query = input == null ? null : input.getString("query");
            // A null input, a missing query key or a whitespace-only query all return an
            // explanatory message instead of searching.
            if (StringUtils.isBlank(query))
                return new ToolResult("Search query is empty.");

            JsonObject searchBody = new JsonObject();
            searchBody.putString("prompt", query);
            searchBody.putValue("history", history);
            searchBody.putString("parentLogId", parentLogId);
            // context must be non-null; sessionId is copied from it, and bookIds is sent only when
            // it has at least one entry.
            searchBody.putString("sessionId", context.getString("sessionId"));
            JsonArray bookIds = context.getArray("bookIds");
            if (bookIds != null && !bookIds.isEmpty())
                searchBody.putValue("bookIds", bookIds);

            ChatbotService nestedService = new ChatbotService();
            JsonObject result = nestedService.chat(assistant, searchBody);
            JsonArray contents = result.getArray("contents");
            JsonArray elementIds = result.getArray("elementIds");
            if (contents == null || contents.isEmpty())
                return new ToolResult("No additional relevant documents found.");

            JsonArray allContents = new JsonArray();
            // At most five hits are listed. elementIds is matched by position and may be shorter
            // or absent, in which case that hit gets no elementId label.
            int size = Math.min(5, contents.size());
            StringBuilder sb = new StringBuilder("Additional search results:\n");
            for (int i = 0; i < size; i++)
            {
                String content = contents.getItems().get(i).toString();
                String elementId = elementIds != null && i < elementIds.size() ? elementIds.getItems().get(i).toString() : null;
                String normalized = StringUtils.normalizeSpace(StringUtils.defaultString(content));
                // Each snippet has its whitespace collapsed and is cut to 400 characters plus an
                // ellipsis, so a 1,000-character hit becomes 403 characters, while allContents
                // keeps the original text.
                if (normalized.length() > 400)
                    normalized = normalized.substring(0, 400) + "...";
                sb.append(i + 1).append(". ");
                if (StringUtils.isNotBlank(elementId))
                    sb.append("[elementId=").append(elementId).append("] ");
                sb.append(normalized).append("\n");
                allContents.addString(content);
            }
            return new ToolResult(sb.toString().trim(), allContents);
        }

        return new ToolResult("");
    }
}
