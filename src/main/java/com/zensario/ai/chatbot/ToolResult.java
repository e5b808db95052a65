/*
 * Pairs the text sent back to the model for a tool call with the raw contents behind it; contents
 * defaults to an empty array.
 */
package com.zensario.ai.chatbot;

import com.zensario.json.JsonArray;

final class ToolResult
{
    final String text;
    final JsonArray contents;

    ToolResult(String text)
    {
        this(text, new JsonArray());
    }

    ToolResult(String text, JsonArray contents)
    {
        this.text = text;
        this.contents = contents;
    }
}
