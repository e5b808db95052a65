/*
 * Drives the tool-use conversation. Starting from the model's first response, it runs each
 * requested tool, appends the call and its result to the shared Prompt, and asks the model again.
 * This repeats until a reply has no toolCallName or the step limit is hit. A clarify request stops
 * the loop at once and is returned for the caller to present. Search calls have their own cap,
 * separate from the step limit, and both limits are read from preferences on each invocation.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.prompt.AiProviderClient;
import com.zensario.ai.prompt.Prompt;
import com.zensario.base.domain.Preference;
import com.zensario.json.JsonObject;

import java.util.Set;
import java.util.logging.Logger;

final class ToolCallLoop
{
    private static final Logger log = Logger.getLogger(ToolCallLoop.class.getName());
    private final AIAssistant assistant;
    private final SearchToolExecutor toolExecutor;

    ToolCallLoop(AIAssistant assistant, SearchToolExecutor toolExecutor)
    {
        this.assistant = assistant;
        this.toolExecutor = toolExecutor;
    }

    /**
     * The same Prompt is changed on every round, so after return it holds the full tool
     * transcript; seenElementIds is also updated in place. If the step limit is reached while the
     * model still asks for a tool, that pending tool response is returned as the answer.
     */
    final ToolLoopResult answerWithToolUse(JsonObject initialResponse, Prompt prompt, JsonObject context, String sessionId, Set<String> seenElementIds)
    {
        JsonObject current = initialResponse;
        String content;
        // With a step limit of 0 or less, the initial response is returned without running any
        // tool.
        int maxSteps = Preference.CHATBOT_MAX_TOOL_CALL_STEPS.getInt();
        int maxSearchCalls = Preference.CHATBOT_MAX_SEARCH_TOOL_CALLS.getInt();
        int searchCalls = 0;

        for (int step = 0; step < maxSteps && current.hasKey("toolCallName"); step++)
        {
            String toolName = current.getString("toolCallName");
            if ("clarify".equals(toolName))
                return ToolLoopResult.clarify(current);

            // Search budget exhausted: report the limit to the model instead of searching
            if ("search_documents".equals(toolName) && searchCalls >= maxSearchCalls)
            {
                // The call is still answered so the model gets a result for its call id, and this
                // still uses up a step. With 5 steps and 2 searches, a model that keeps searching
                // gets two real searches and three limit messages.
                current = callModelWithToolResult(prompt, current.getString("toolCallId"), toolName, current.getObject("toolCallInput"),
                    "Search call limit reached for this turn.", current.getString("logId"), sessionId);
                continue;
            }

            // Execute the tool
            ToolResult tr = toolExecutor.executeTool(assistant, context, toolName, current.getObject("toolCallInput"), current.getString("logId"));
            if ("search_documents".equals(toolName))
            {
                // Only searches that actually ran count toward the budget.
                searchCalls++;
                tr.contents.forEachString(seenElementIds::add);
            }
            log.info("[chatbot] tool_call: name=" + toolName + " result_length=" + (tr.text != null ? tr.text.length() : 0));

            current = callModelWithToolResult(prompt, current.getString("toolCallId"), toolName, current.getObject("toolCallInput"),
                tr.text != null ? tr.text : "", current.getString("logId"), sessionId);

            // content is assigned inside the expression only to log the first 80 characters of a
            // plain answer; a response with neither a tool call nor content is rendered whole.
            log.info("[chatbot] answerWithToolUse: after_tool[" + step + "]=" + (current.hasKey("toolCallName") ? "tool_call=" + current.getString("toolCallName") : (content = current.getString("content")) != null ? "content=" + content.substring(0, Math.min(80, content.length())) : current.render()));
        }

        return ToolLoopResult.answer(current);
    }

    /**
     * Records the call before its result so the transcript pairs them under toolCallId. It then
     * tags the request with the log id as correlation id and a job name such as
     * TOOL:search_documents before sending it to the assistant's model.
     */
    private JsonObject callModelWithToolResult(Prompt prompt, String toolCallId, String toolName, JsonObject toolInput, String resultText, String logId, String sessionId)
    {
        prompt.addToolCall(toolCallId, toolName, toolInput);
        prompt.addToolResult(toolCallId, toolName, resultText);
        prompt.setCorrelationId(logId);
        prompt.setSessionId(sessionId);
        prompt.setJobType(JobType.TOOL);
        prompt.setJobName(JobType.TOOL.name() + ":" + toolName);
        return AiProviderClient.run(assistant.getModel(), prompt);
    }
}
