/*
 * Admin-only create, list, update and delete endpoints for saved Query records, with the write
 * operations running under @Transactional. A query starts out with just a name, and save later
 * fills in its SQL code. create returns the inserted record's JSON.
 */
package com.zensario.query.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.query.Query;

public class QueryManagerController extends BaseController {

	@AccessControl2(roles = { Role.ADMIN })
	public JsonArray list() {
		return ModelQueries.toJsonArray(Query.class, JsonMode.SIMPLE);
	}

	@AccessControl2(roles = { Role.ADMIN }, method = HttpMethod.POST)
	@Transactional
	public JsonObject create(JsonObject object) {
		// Only the name is taken from the request, so code stays null until save is called.
		Query query = new Query();
		query.setName(object.getString("name"));
		query.insert();
		return query.toJson(JsonMode.SIMPLE);
	}

	@AccessControl2(roles = { Role.ADMIN })
	@Transactional
	public void save(Query query, JsonObject object) {
		// Only the code is replaced; the name set at creation is left unchanged.
		query.setCode(object.getString("code"));
		query.save();
	}

	@AccessControl2(roles = { Role.ADMIN })
	@Transactional
	public void remove(Query query) {
		query.delete();
	}

}
