/*
 * Builds the result for the initialize request: a fixed protocol version, capabilities with an
 * empty tools object declaring tool support, and server info whose version comes from
 * AppVersion.bookVersion.
 */
package com.zensario.mcp.domain;

import com.zensario.AppVersion;
import com.zensario.json.JsonObject;

public final class McpInitializeResult {

    public static JsonObject create() {
        var result = new JsonObject();
        result.putString("protocolVersion", "2024-11-05");

        result.putObject("capabilities", b -> {
            b.putObject("tools", b2 -> {
            });
        });

        result.putObject("serverInfo", b -> {
            b.putString("name", "manualworks-mcp");
            b.putString("version", AppVersion.bookVersion);
        });

        return result;
    }

}
