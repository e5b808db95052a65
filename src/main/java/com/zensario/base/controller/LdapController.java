/*
 * Admin-only endpoints that report whether LDAP is configured, its connection settings and the
 * directory entry for a given user id. Each one uses a new LdapAuthenticator.
 */
package com.zensario.base.controller;

import com.zensario.base.domain.Role;
import com.zensario.base.tool.ldap.LdapAuthenticator;
import com.zensario.json.JsonObject;

public class LdapController extends BaseController {

	@AccessControl2(roles = Role.ADMIN)
	public JsonObject configured() {
		return new JsonObject(new Object[] { "configured", new LdapAuthenticator().isLdapConfigured() });
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonObject getProfile() {
		return new LdapAuthenticator().getConnectionInfo();
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonObject getUser(String userId) {
		return new LdapAuthenticator().getUserInfo(userId);
	}

}
