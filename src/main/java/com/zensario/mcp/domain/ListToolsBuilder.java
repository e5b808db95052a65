/*
 * Lists every McpToolType constant, in declaration order, as an entry in a "tools" array with its
 * name, description and input schema.
 */
package com.zensario.mcp.domain;

import com.zensario.json.JsonObject;

public final class ListToolsBuilder {

    public static JsonObject listTools() {
        var result = new JsonObject();
        result.putArray("tools", b -> {
            for (McpToolType tool : McpToolType.values()) {
                b.addObject(b2 -> {
                    b2.putString("name", tool.getValue());
                    b2.putString("description", tool.getDescription());
                    b2.putValue("inputSchema", tool.toInputSchema());
                });
            }
        });
        return result;
    }
}
