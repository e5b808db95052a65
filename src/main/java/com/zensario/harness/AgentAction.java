/*
 * Persists a named action that belongs to one project, with a type, an optional icon kept in the
 * config object, and a required guide text. Lists are returned per project and sorted by name.
 * copyForProject clones the fields into another project and saves the clone at once, so the copy
 * goes through the same checks as any save: the project id is passed to
 * AgentWorkProjects.requireProject, then name and guide must be non-blank.
 */
package com.zensario.harness;

import com.zensario.ErrorType;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.project.Project;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AgentAction extends Model {
	private static final long serialVersionUID = 1L;
	private static final String ICON = "icon";

	private String name;
	private AgentActionType type;
	private String guide;

	public static List<AgentAction> listByProject(Project project) {
		return ModelQueries.findAll(AgentAction.class, condition ->
			condition.addEqual("R_PROJECT_ID", project.getId()),
			OrderBy.asc("R_NAME"));
	}

	/**
	 * Only name, type, icon and guide are taken from this action. The type is read through
	 * getType, so an unset type is stored on the copy as POST_ACTION.
	 */
	public final AgentAction copyForProject(Project project) {
		AgentAction action = new AgentAction();
		action.setProject(project);
		action.name = name;
		action.type = getType();
		action.setIcon(getIcon());
		action.guide = guide;
		action.save();
		return action;
	}

	public String getProjectId() {
		return getStringAttribute("R_PROJECT_ID");
	}

	public Project getProject() {
		return ModelQueries.findById(Project.class, getProjectId());
	}

	public final void setProject(Project project) {
		if (project == null) {
			setAttribute("R_PROJECT_ID", null);
		} else {
			setAttribute("R_PROJECT_ID", project.getId());
		}
	}

	public String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * An unset type reads as POST_ACTION, so callers and JSON output never see null here.
	 */
	public AgentActionType getType() {
		if (type == null) {
			return AgentActionType.POST_ACTION;
		}
		return type;
	}

	public final void setType(AgentActionType type) {
		this.type = type;
	}

	@Override
	public String getIcon() {
		return getConfigString(ICON, null);
	}

	@Override
	public final void setIcon(String icon) {
		// Blank or whitespace-only input is stored as null, so getIcon then returns null.
		setConfig(ICON, StringUtils.isBlank(icon) ? null : icon);
	}

	public String getGuide() {
		return guide;
	}

	public final void setGuide(String guide) {
		this.guide = guide;
	}

	@Override
	public boolean save() {
		AgentWorkProjects.requireProject(getProjectId());
		if (StringUtils.isBlank(name)) {
			throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("name");
		}
		if (StringUtils.isBlank(guide)) {
			throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("guide");
		}
		return super.save();
	}

	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject object = new JsonObject();
		object.putString("id", getId());
		object.putString("projectId", getProjectId());
		object.putString("name", name);
		// Page and view modes get the type as an object holding a translated label and the raw
		// value; every other mode gets only the enum name.
		if (mode == JsonMode.PAGE || mode == JsonMode.VIEW) {
			object.putValue("type", getType().toJson());
		} else {
			object.putEnum("type", getType());
		}
		object.putString(ICON, getIcon());
		object.putString("guide", guide);
		object.putLong("createTime", getCreateTimeInMillis());
		object.putLong("updateTime", getUpdateTimeInMillis());
		return object;
	}
}
