/*
 * Builds JSON-RPC 2.0 response envelopes. success puts the result under "result", and error puts a
 * fixed code and a message under "error"; both share newResponse for the version and id fields.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.json.JsonObject;

import java.util.function.Consumer;

public final class JsonRpcResponses {

    public final JsonObject success(String id, JsonObject result) {
        return JsonRpcResponses.newResponse(id, response -> response.putValue("result", result));
    }

    public final JsonObject error(String id, ErrorType errorType, String message) {
        return JsonRpcResponses.newResponse(id, response ->
                response.putObject("error", error -> {
                    error.putInt("code", -32603);
                    // The message is the error type's string form, with "/" and the detail
                    // appended when one is given; a detail of "missing" gives "<type>/missing".
                    error.putString("message", message == null ? errorType.toString() : errorType + "/" + message);
                }));
    }

    private static JsonObject newResponse(String id, Consumer<JsonObject> dataBuilder) {
        JsonObject response = new JsonObject();
        response.putString("jsonrpc", "2.0");
        // Numeric ids are echoed as numbers ("42" becomes 42) and other ids as strings; a null id
        // is written as an explicit null.
        if (id != null) {
            try {
                response.putLong("id", Long.parseLong(id));
            } catch (NumberFormatException e) {
                response.putString("id", id);
            }
        } else {
            response.putString("id", null);
        }

        dataBuilder.accept(response);
        return response;
    }

}
