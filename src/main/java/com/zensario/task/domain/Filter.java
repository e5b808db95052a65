/*
 * Saved, named task filter whose rule tree and dashboard flag live in one JSON object, while
 * access is kept as access-control entries. listFilters returns the filters matching the owner
 * access condition for the user, sorted by name, and FilterBeforeDelete is attached through
 * @OnSave to revoke those entries.
 */
package com.zensario.task.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.model.annotation.OnSave;

import java.util.List;

@OnSave(handler=FilterBeforeDelete.class)
public class Filter extends Model {
	
	private static final long serialVersionUID = -941670388401703613L;

	public static List<Filter> listFilters(User user) {
		OrderBy order = OrderBy.asc("R_NAME");
		return ModelQueries.findAll(Filter.class, AccessConditions.accessibleToOwners(user), order);
	}
	
	private String name;

	private String description;

	private FilterType type = FilterType.TASK;
	
 	/**
 	 * Holds the "dashboard" flag and the "condition" rule tree; created on demand by getJson.
 	 */
 	private JsonObject json;

	public String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public FilterType getType() {
		// A null stored type reads as TASK.
		return type == null ? FilterType.TASK : type;
	}
	
	public boolean getDashboard() {
		return getJson().isTrue("dashboard");
	}

	public JsonObject getCondition() {
		JsonObject condition = getJson().getObject("condition");
		// With no stored condition, returns a fresh empty group {"op": "AND"} that is not written
		// back.
		return condition == null ? new JsonObject("op", "AND") : condition;
	}

	/**
	 * Replaces any stored condition with the TaskFilter's root object.
	 */
	public final void setCondition(TaskFilter condition) {
		getJson().putValue("condition", condition.getRoot());
	}
	
	public JsonObject getJson() {
		if (json == null) {
			json = new JsonObject();
		}
		return json;
	}

	public final boolean isOwner(User user) {
		return AccessControlHelper.hasAccess(this, user, AccessControlType.OWNER);
	}

	/**
	 * The id is written twice, under id and value, and color comes from the config with null as
	 * default. Only VIEW adds the condition, with rule names added by TaskFilter.
	 */
	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject json = new JsonObject();
		String id = getId();
		json.putString("id", id);
		json.putString("value", id);
		json.putString("name", name);
		json.putString("color", getConfigString("color", null));
		if (mode == JsonMode.WEB) {
			json.putString("type", getType().getName());
			json.putBoolean("dashboard", getDashboard());
			json.putString("creator", Users.getDisplayName(getCreator()));
			json.putLong("createTime", getCreateTimeInMillis());
			json.putLong("updateTime", getUpdateTimeInMillis());
		} else if (mode == JsonMode.FORM) {
			json.putBoolean("dashboard", getDashboard());
			json.putString("description", description);
		} else if (mode == JsonMode.VIEW) {
			json.putBoolean("isOwner", isOwner(RequestContext.getUser()));
			json.putBoolean("dashboard", getDashboard());
			json.putString("description", description);
			json.putValue("ac", AccessControlHelper.accessSummary(this));
			json.putValue("condition", TaskFilter.addRuleNames(getCondition()));
		}
		return json;
	}

}
