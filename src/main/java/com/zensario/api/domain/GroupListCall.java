/*
 * Returns every group as SIMPLE JSON under "groups", sorted ascending by R_NAME, with no
 * parameters checked.
 */
package com.zensario.api.domain;

import com.zensario.base.domain.Group;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

public class GroupListCall extends ApiRequestHandler {

	@Override
	public void execute() {
        JsonArray groups = ModelQueries.toJsonArray(Group.class, OrderBy.asc("R_NAME"), JsonMode.SIMPLE);
		putValue("groups", groups);
	}

}
