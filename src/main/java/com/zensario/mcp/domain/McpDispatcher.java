package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

/**
 * Dispatches MCP method calls to their respective handlers.
 */
public final class McpDispatcher {

    private final McpInitializeResult initializeHandler = new McpInitializeResult();
    private final ListToolsBuilder toolsListHandler = new ListToolsBuilder();
    private final CallToolHandler toolsCallHandler = new CallToolHandler();

    /**
     * Dispatches a method call to the appropriate handler.
     *
     * @param methodStr the method name string
     * @param params the method parameters
     * @return the result as JsonObject
     */
    public final JsonObject dispatch(String methodStr, JsonObject params) {
        // Unrecognized method names are reported as UNKNOWN_ACTION together with the raw name.
        McpMethod method = McpMethod.from(methodStr);
        if (method == null) {
            throw ErrorType.UNKNOWN_ACTION.newExceptionWithMessage(methodStr);
        }
        switch (method) {
            case INITIALIZE:
                return initializeHandler.create();
            case TOOLS_LIST:
                return toolsListHandler.listTools();
            case TOOLS_CALL:
                // Tool arguments are read from a nested "params" object, so params must be
                // non-null for tools/call. The other methods ignore params.
                return toolsCallHandler.callTool(params.getObject("params"));
            // Resource and template lists are always empty, and ping answers with an empty object.
            case RESOURCES_LIST:
                return new JsonObject("resources", new JsonArray());
            case RESOURCES_TEMPLATE_LIST:
                return new JsonObject("resourceTemplates", new JsonArray());
            case PING:
                return new JsonObject();
            // Catches enum constants that have no handler here.
            default:
                throw ErrorType.UNKNOWN_ACTION.newExceptionWithMessage(methodStr);
        }
    }
}
