/*
 * Gives MCP-role users two endpoints. One reports whether a user has an "R_API_KEY" attribute. The
 * other refreshes the user's key through ApiKeyManager inside a transaction and returns it under
 * "apiKey".
 */
package com.zensario.api.controller;

import com.zensario.api.domain.ApiKeyManager;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonObject;

public class ApiKeyController extends BaseController {

	@AccessControl2(roles={Role.MCP})
	public boolean hasKey(final User user) {
        if (user.getAttribute("R_API_KEY") != null) {
            return true;
        }
        return false;
	}

	@AccessControl2(roles={Role.MCP})
	@Transactional
    public JsonObject create(final User user) {
        return new JsonObject("apiKey", ApiKeyManager.INSTANCE.refreshApiKey(user));
    }
}
