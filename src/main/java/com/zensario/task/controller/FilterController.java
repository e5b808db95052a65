/*
 * Manages saved task filters, each owned by a user, and the rule groups that make up a filter's
 * condition. Methods that read or change an existing filter reject non-owners with ERROR_401; list
 * views instead start from Filter.listFilters for the current user. Condition edits follow one
 * sequence: wrap the filter in a TaskFilter, change a group's JSON, write it back with
 * setCondition, then save. save either creates a filter, granting the caller owner rights, or
 * updates an owned one, and stores the dashboard flag and color alongside the name.
 */
package com.zensario.task.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ConditionClauseType;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Filter;
import com.zensario.task.domain.TaskFilter;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class FilterController extends BaseController {

	@AccessControl2(roles = Role.WRITER)
	public ViewResult load(User currentUser) {
		// Only the current user's filters are listed, in WEB mode.
		return new ViewResult("Filters", JsonConverter.toJsonArrayWithMode(Filter.listFilters(currentUser), JsonMode.WEB));
	}
	
	@AccessControl2(roles = Role.WRITER)
	public JsonObject get(Filter filter) {
		if (!filter.isOwner(currentUser())) {
			throw ErrorType.ERROR_401.newException();
		}
		
		// The stored JSON is returned whole, so it carries the dashboard flag and the condition as
		// well as the name.
		return filter.getJson();
	}

	@AccessControl2(roles = Role.WRITER)
	public ViewResult view(Filter filter) {
		if (!filter.isOwner(currentUser())) {
			throw ErrorType.ERROR_401.newException();
		}
		
		JsonObject json = new JsonObject();
		json.putValue("filter", filter.toJson(JsonMode.VIEW));
		return new ViewResult("Filter", json);
	}
	
	@AccessControl2(roles = Role.WRITER)
	public ViewResult create() {
		// Creation reuses the edit form with no filter, so the form starts without a "filter"
		// entry.
		return update(null);
	}
	
	@AccessControl2(roles = Role.WRITER)
	public ViewResult update(Filter filter) {
		JsonObject json = new JsonObject();
		if (filter != null) {
			if (!filter.isOwner(currentUser())) {
				throw ErrorType.ERROR_401.newException();
			}
			
			json.putValue("filter", filter.toJson(JsonMode.FORM));
		}		
		
		return new ViewResult("FilterForm", json);
	}
	
	@Transactional
	public JsonObject save(User currentUser, JsonObject json) {
		String id = json.getString("id");
		// A blank id creates a new filter; only an already persistent filter is checked for
		// ownership.
		Filter filter = StringUtils.isBlank(id) ? new Filter() : ModelQueries.getById(Filter.class, id);
		if (filter.isPersistent() && !filter.isOwner(currentUser)) {
			throw ErrorType.ERROR_401.newException(); 
		}
		
		filter.setName(json.getString("name"));
		filter.setDescription(json.getString("description"));
		
		// The dashboard key is stored only when true and removed otherwise, so its absence means
		// false; list() later selects filters by it.
		boolean dashboard = json.isTrue("dashboard");
		if (dashboard) {
			filter.getJson().putBoolean("dashboard", true);
		} else {
			filter.getJson().remove("dashboard");
		}
		// The color goes into the filter's config rather than a column.
		filter.setConfig("color", json.getString("color"));		
		filter.save();
		
		// Owner rights are granted only for a newly created filter, after its first save.
		if (StringUtils.isBlank(id)) {
			AccessControlHelper.grantOwner(filter, currentUser);
		}
		
		return filter.toJson(JsonMode.SIMPLE);
	}
	
	@Transactional
	@AccessControl2(roles = Role.WRITER, method = HttpMethod.POST)
	public void remove(User currentUser, Filter filter) {
		if (!filter.isOwner(currentUser)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		filter.delete();
	}
	
	/**
	 * @return the list of filters shown on the dashboard.
	 */
	@AccessControl2(roles = Role.WRITER)
	public JsonArray list() {
		List<Filter> filters = Filter.listFilters(currentUser());
		// Keeps only the filters marked for the dashboard.
		filters = filters.stream().filter(Filter::getDashboard).collect(Collectors.toList());
		return JsonConverter.toJsonArrayWithMode(filters, JsonMode.SIMPLE);
	}
	
	@AccessControl2(roles = Role.WRITER)
	public JsonObject getCondition(Filter filter, String groupId) {
		if (!filter.isOwner(currentUser())) {
			throw ErrorType.ERROR_401.newException();
		}
		
		// Rule names are added to the group's JSON before it is returned.
		return TaskFilter.addRuleNames(new TaskFilter(filter).getGroup(groupId));
	}
	
	@Transactional
	@AccessControl2(roles = Role.WRITER, method = HttpMethod.POST)
	public void addCondition(User currentUser, Filter filter, JsonObject ruleDef) {
		if (!filter.isOwner(currentUser)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		TaskFilter taskFilter = new TaskFilter(filter);
		// The whole ruleDef, including its groupId field, is passed as the rule.
		taskFilter.addRuleToGroup(ruleDef.getString("groupId"), ruleDef);
		// The changed TaskFilter is written back with setCondition before save, so the stored
		// condition reflects the edit.
		filter.setCondition(taskFilter);
		filter.save();
	}
	
	/**
	 * Remove a rule from the specified group.
	 * @param filter the filter to remove from
	 * @param ruleDef the rule definition to remove. The following fields are required,
	 * i.e. {"groupId":"group1","type":"label","id":"a0772f39-5635-4e1d-99a3-4cdfb91f0bf9"}
	 * <ul>
	 * <li><b>groupId</b> the group identifier of the rule to remove</li>
	 * <li><b>type</b> the rule type, i.e. label, status, etc.</li>
	 * <li><b>id</b> the id of the rule to remove</li>
	 * </ul>
	 */
	@Transactional
	@AccessControl2(roles = Role.WRITER, method = HttpMethod.POST)
	public void removeCondition(Filter filter, JsonObject ruleDef) {
		if (!filter.isOwner(currentUser())) {	
			throw ErrorType.ERROR_401.newException();
		}
		
		TaskFilter taskFilter = new TaskFilter(filter);
		
		JsonObject group = taskFilter.getGroup(ruleDef.getString("groupId"));
		JsonArray rules = group.getArray("rules");
		// A group with no rules array is left as is, but the filter is still saved.
		if (rules != null) {
			String type = ruleDef.getString("type");
			String id = ruleDef.getString("id");
			// Type and id are required only when rules exist; a missing one gives ERROR_400.
			if (type == null || id == null) {
				throw ErrorType.ERROR_400.newException();
			}
			
			JsonArray newRules = new JsonArray();
			// Rebuilds the list, dropping every rule matching both type and id; from [label/x,
			// status/x, label/y], removing label/x leaves [status/x, label/y].
			for (int i = 0; i < rules.size(); i++) {
				JsonObject jsonVar = rules.getObjectAt(i);

				boolean isSame = type.equals(jsonVar.getString("type")) && id.equals(jsonVar.getString("id"));
				if (!isSame) {
					newRules.addValue(jsonVar);
				}
			}
			
			// The rebuilt array replaces the group's rules inside the TaskFilter that is saved
			// below.
			group.putValue("rules", newRules);
		}
		
		filter.setCondition(taskFilter);		
		filter.save();
	}
	
	@Transactional
	@AccessControl2(roles = Role.WRITER, method = HttpMethod.POST)
	public void changeOperator(Filter filter, JsonObject groupDef) {
		if (!filter.isOwner(currentUser())) {
			throw ErrorType.ERROR_401.newException();
		}
		
		TaskFilter taskFilter = new TaskFilter(filter);		
		JsonObject group = taskFilter.getGroup(groupDef.getString("groupId"));
		// An op name that is not a ConditionClauseType constant makes valueOf throw before
		// anything changes.
		ConditionClauseType op = ConditionClauseType.valueOf(groupDef.getString("op"));
		group.putEnum("op", op);
		
		filter.setCondition(taskFilter);
		filter.save();
	}
}
