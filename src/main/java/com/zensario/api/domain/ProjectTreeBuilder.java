/*
 * Builds the project navigation list for one project type. A synthetic root entry comes first,
 * except for template directories, followed by the accessible top-level projects, with each loaded
 * project attached under its parent. toJsonTree serializes that list and nests each entry's
 * children under "children".
 */
package com.zensario.api.domain;

import com.zensario.base.domain.User;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.project.Project;
import com.zensario.project.ProjectType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class ProjectTreeBuilder {

	public static List<Project> buildProjectTree(User user, ProjectType type) {
		List<Project> result = new ArrayList<>();
		if (type != ProjectType.TEMPLATE_DIRECTORY) {
			Project root = new Project();
			root.setId("root");
			root.setName("/root");
			result.add(root);
		}

		Map<String, Project> projects = new LinkedHashMap<>();
		ModelQueries.forEach(Project.class,
			cond -> cond.addEqual("R_TYPE", type),
			OrderBy.asc("R_NAME"),
			project -> {
				projects.put(project.getId(), project);

				String parentId;
				// Access is checked only here, for projects that have no parent.
				if (StringUtils.isBlank(parentId = project.getStringAttribute("R_PARENT_ID")) && project.hasAccess(user)) {
					result.add(project);
				}
			});

		// Linking runs after every project is loaded, so a child sorted before its parent still
		// attaches. A project whose parent is not among the loaded projects is neither top-level
		// nor attached, so it is left out.
		projects.values().forEach(project -> {
			String parentId;
			if (StringUtils.isNotBlank(parentId = project.getStringAttribute("R_PARENT_ID"))
				&& projects.containsKey(parentId)) {
				projects.get(parentId).addChild(project);
			}
		});

		return result;
	}

	public final JsonArray toJsonTree(User user, ProjectType type) {
		JsonArray arr = new JsonArray();
		buildProjectTree(user, type).forEach(project -> {
			JsonObject json = project.toJson(JsonMode.PAGE);
			if (project.getSizeOfChildren() > 0) {
				json.putValue("children",
					JsonConverter.toJsonArrayWithMode(project.getChildren(), JsonMode.PAGE));
			}
			// Only the synthetic root carries the project type.
			if ("root".equals(project.getId())) {
				json.putEnum("type", type);
			}
			arr.addValue(json);
		});
		return arr;
	}

}
