/*
 * Maps the JSON-RPC method strings this server recognizes to constants. from scans all constants
 * and returns null for any other string, including null, since equals(null) is false.
 */
package com.zensario.mcp.domain;

public enum McpMethod {

    INITIALIZE("initialize"),
    TOOLS_LIST("tools/list"),
    TOOLS_CALL("tools/call"),
    RESOURCES_LIST("resources/list"),
    RESOURCES_TEMPLATE_LIST("resources/templates/list"),
    PING("ping");

    private final String value;

    McpMethod(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

    public static McpMethod from(String value) {
        for (McpMethod method : values()) {
            if (method.value.equals(value)) {
                return method;
            }
        }
        return null;
    }
}
