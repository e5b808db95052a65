/*
 * Serves JSON-RPC calls over HTTP for MCP clients. load authenticates the Bearer API key, requires
 * the MCP and WRITER roles, and hands the request's method and body to McpDispatcher, whose result
 * is wrapped as a JSON-RPC success. Failures after the path check become JSON-RPC error replies.
 * sendResponse sends each reply either as one server-sent event or as a plain JSON body, depending
 * on the Accept header.
 */
package com.zensario.mcp.controller;

import com.zensario.ErrorException;
import com.zensario.ErrorType;
import com.zensario.api.domain.ApiKeyManager;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.ApiController;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.json.JsonObject;
import com.zensario.mcp.domain.JsonRpcResponses;
import com.zensario.mcp.domain.McpDispatcher;

import java.util.logging.Level;
import java.util.logging.Logger;

@ApiController
public class McpController extends BaseController {

    private static final Logger log = Logger.getLogger(McpController.class.getName());

    @AccessControl2(allowAnonymous = true)
    public void load() {
        String path = this.request.getServletPath();

        // This check sits outside the try, so this path gets a plain 404 rather than a JSON-RPC
        // error.
        if (path != null && path.endsWith("/.well-known/oauth-authorization-server")) {
            throw ErrorType.ERROR_404.newException();
        }

        String id = null;

        try {
            String alternate = this.request.getHeader("Authorization");
            // "Bearer " is 7 characters, so substring(7) leaves just the key; a missing header or
            // another scheme passes null to findUser.
            String apiKey = alternate != null && alternate.startsWith("Bearer ") ? alternate.substring(7) : null;
            User user = ApiKeyManager.INSTANCE.findUser(apiKey);

            if (user == null) {
                throw ErrorType.UNKNOWN_API_KEY.newException();
            }

            // MCP is checked before WRITER, so a user lacking both gets MCP_REQUIRED.
            if (!user.hasRole(Role.MCP)) {
                throw ErrorType.MCP_REQUIRED.newException();
            }

            if (!user.hasRole(Role.WRITER)) {
                throw ErrorType.WRITER_REQUIRED.newException();
            }

            // The "@mcp" suffix is added before the user goes into RequestContext, e.g. "u1"
            // becomes "u1@mcp".
            user.setUserid(user.getUserid() + "@mcp");
            RequestContext.setUser(user);
            RequestContext.setTraceId(Users.getClientIp(this.request));

            JsonObject body = requestJson();

            // A null body ends the call without writing any response.
            if (body == null) {
                return;
            }

            // A request without an id is a notification: it gets status 202 and no body, and the
            // dispatcher is not called.
            if (!body.hasKey("id")) {
                //no response needed for notifications
                this.response.setStatus(202);

                return;
            }

            id = body.getString("id");

            // When the id can't be read as a string it is read as an int and turned into text, so
            // 7 becomes "7".
            if (id == null) {
                id = String.valueOf(body.getInt("id"));
            }

            String method = body.getString("method");
            JsonObject result = new McpDispatcher().dispatch(method, body);

            sendResponse(new JsonRpcResponses().success(id, result));
        } catch (ErrorException exc) {
            log.log(Level.SEVERE, "MCP error: " + exc, exc);
            // id is still null here when the failure happens before it is read, such as an unknown
            // key or a missing role.
            sendError(id, exc.type, exc.getMessage());
        } catch (Exception e) {
            log.log(Level.SEVERE, "MCP unexpected error: " + e.getMessage(), e);
            sendError(id, ErrorType.ERROR, e.getMessage());
        }
    }

    private void sendError(final String id, final ErrorType type, final String reason) {
        sendResponse(new JsonRpcResponses().error(id, type, reason));
    }

    private void sendResponse(final JsonObject response) {
        String alternate = this.request.getHeader("Accept");

        // For event-stream clients the whole reply goes out as a single "data:" event ended by a
        // blank line.
        if (alternate != null && alternate.contains("text/event-stream")) {
            this.response.setContentType("text/event-stream");
            this.response.setHeader("Cache-Control", "no-cache");
            this.response.setHeader("Connection", "keep-alive");
            print("data: " + response.render() + "\n\n");
        } else {
            writeJson(response);
        }
    }

}
