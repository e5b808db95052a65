/*
 * Holds the final model response from the tool loop and whether it is a clarify request rather
 * than an answer. The two factories set the flag, so callers never pass a bare boolean.
 */
package com.zensario.ai.chatbot;

import com.zensario.json.JsonObject;

final class ToolLoopResult
{
    final boolean clarifying;
    final JsonObject result;

    private ToolLoopResult(boolean clarifying, JsonObject result)
    {
        this.clarifying = clarifying;
        this.result = result;
    }

    static ToolLoopResult clarify(JsonObject result)
    {
        return new ToolLoopResult(true, result);
    }

    static ToolLoopResult answer(JsonObject result)
    {
        return new ToolLoopResult(false, result);
    }
}
