/*
 * Dispatches an MCP tool call: it validates the request, resolves the named tool, runs it on its
 * arguments and wraps the tool's JSON result, rendered to a string, as a single text content item.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.json.JsonObject;

public final class CallToolHandler {
    public static JsonObject callTool(JsonObject params) {
        if (params == null) {
            throw ErrorType.INVALID_PARAMETER.newException();
        }

        String toolName = params.getString("name");
        McpToolType toolType = McpToolType.from(toolName);
        if (toolType == null) {
            throw ErrorType.UNKNOWN_ACTION.newExceptionWithMessage(toolName);
        }

        // A missing arguments object becomes an empty one, so a tool never receives null args.
        JsonObject args = params.getObject("arguments");
        if (args == null) {
            args = new JsonObject();
        }
        JsonObject result = toolType.execute(args);

        var response = new JsonObject();
        response.putArray("content", b -> {
            b.addObject(b2 -> {
                b2.putString("type", "text");
                b2.putString("text", result.render());
            });
        });
        return response;
    }

}
