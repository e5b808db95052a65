/*
 * Creates and removes mappings inside transactions, and lists the milestones that are mapping
 * targets of a given source.
 */
package com.zensario.base.controller;

import com.zensario.base.domain.Mapping;
import com.zensario.base.domain.MappingType;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.task.domain.Milestone;

public class MappingController extends BaseController {

	@Transactional
	public void connect(JsonObject json) {
		Mapping.create(json);
	}

	@Transactional
	public void disconnect(JsonObject json) {
		Mapping.remove(json);
	}

	public JsonArray getMilestones(JsonObject json) {
		final String from = json.getString("from");
		// The type defaults to TASK_MILESTONE. An unknown type name makes valueOf throw.
		final MappingType type = MappingType.valueOf(json.getStringOrDefault("type", MappingType.TASK_MILESTONE.name()));
		return ModelQueries.toJsonArray(Milestone.class, condition -> {
			// The subquery selects R_TO from the R_MAPPING rows with the given type and source.
			// Milestones whose R_ID is in that set are returned, sorted by R_NAME in ascending
			// order.
			condition.addInSubquery("R_ID", "R_TO", "R_MAPPING", subquery -> {
				subquery.addEqual("R_TYPE", type);
				subquery.addEqual("R_FROM", from);
			});
		}, OrderBy.asc("R_NAME"));
	}

}
