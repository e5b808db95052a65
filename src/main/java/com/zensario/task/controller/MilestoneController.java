/*
 * Lets writers list, view, edit, save and delete their own milestones. load and list return the
 * same converted list, load wrapped in a view and list as raw JSON. update fills the form with
 * every MilestoneType value, and create reuses it with no milestone. save creates a milestone when
 * the id is blank and otherwise loads and checks the existing one, granting ownership only after a
 * new milestone's first save.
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
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Milestone;
import com.zensario.task.domain.MilestoneType;

import org.apache.commons.lang3.StringUtils;

public class MilestoneController extends BaseController {
	@AccessControl2(roles = Role.WRITER)
	public ViewResult load(User currentUser) {
		return new ViewResult("Milestones", JsonConverter.toJsonArray(Milestone.listMilestones(currentUser)));
	}
	
	@AccessControl2(roles = Role.WRITER)
	public JsonArray list(User currentUser) {
		return JsonConverter.toJsonArray(Milestone.listMilestones(currentUser));
	}
	
	@AccessControl2(roles = Role.WRITER)
	public ViewResult view(Milestone milestone) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.putValue("milestone", milestone.toJson(JsonMode.VIEW));
		
		return new ViewResult("Milestone", jsonObject);
	}
	
	@AccessControl2(roles = Role.WRITER)
	public ViewResult create() {
		return update(null);
	}
	
	@AccessControl2(roles = Role.WRITER)
	public ViewResult update(Milestone milestone) {
		JsonObject jsonObject = new JsonObject();
		
		if (milestone != null) {
			jsonObject.putValue("milestone", milestone.toJson(JsonMode.FORM));
		}
		
		jsonObject.putArray("typeValues", (a) -> {
			for (MilestoneType type : MilestoneType.values()) {
				a.addValue(type.toJson());
			}
		});
		
		return new ViewResult("MilestoneForm", jsonObject);
	}
	
	@Transactional
	public JsonObject save(User currentUser, JsonObject jsonObject) {
		String id;
		Milestone milestone = StringUtils.isBlank((id = jsonObject.getString("id"))) ? new Milestone() : ModelQueries.getById(Milestone.class, id);;
		
		// A new milestone has no owner yet, so ownership is checked only for stored ones.
		if (milestone.isPersistent() && !milestone.isOwnedBy(currentUser)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		milestone.setName(jsonObject.getString("name"));
		milestone.setDescription(jsonObject.getString("description"));
		
		// A missing type defaults to DATE; an unknown name makes valueOf throw
		// IllegalArgumentException, so nothing is saved.
		MilestoneType type = MilestoneType.valueOf(jsonObject.getStringOrDefault("type", MilestoneType.DATE.toString()));
		milestone.setType(type);
		
		// Only DATE milestones keep a due date, so switching an existing milestone to another type
		// drops its stored date.
		if (type == MilestoneType.DATE) {
			milestone.setDueDate(jsonObject.getString("dueDate"));
		} else {
			milestone.setDueDate((String) null);
		}
		
		milestone.save();
		
		// Uses the same blank-id test as the create branch; the grant runs after save so the owner
		// link targets a stored milestone.
		if (StringUtils.isBlank(id)) {
			AccessControlHelper.grantOwner(milestone, currentUser);
		}
		
		return milestone.toJson(JsonMode.SIMPLE);
	}
	
	@Transactional
	@AccessControl2(roles = Role.WRITER, method = HttpMethod.POST)
	public void remove(User currentUser, Milestone milestone) {
		// Only the owner may delete; anyone else gets a 401.
		if (!milestone.isOwnedBy(currentUser)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		milestone.delete();
	}
}
