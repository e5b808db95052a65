/*
 * Serves the administrator screens and JSON calls that manage groups and their members. load and
 * update build view models for the list and form pages, and create reuses update with no group.
 * getUsers reads members through a subquery on the user–group link table, while addUser and
 * removeUser hand membership changes to GroupService. save creates or edits a group from a JSON
 * body and remove deletes one, and every public method is limited to the admin role.
 */
package com.zensario.app.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.GroupService;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.util.AppUtils;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class GroupController extends BaseController {

	private static final Logger logger = Logger.getLogger(GroupController.class.getName());

	@AccessControl2(roles = Role.ADMIN)
	public ViewResult load() {
		JsonObject json = new JsonObject();
		json.putValue("groups", ModelQueries.toJsonArray(Group.class, OrderBy.asc("R_NAME"), JsonMode.SIMPLE));
		// Only active users are offered for assignment; the query sorts by name before the filter
		// runs, so the kept users stay in name order.
		json.putArray("users", array -> ModelQueries.forEach(User.class, OrderBy.asc("R_NAME"), item -> {
			if (item.isActive()) {
				array.addValue(item.toJson(JsonMode.SIMPLE));
			}
		}));
		return new ViewResult("Group", json);
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonArray getUsers(String groupId) {
		JsonArray array = new JsonArray();
		// Selects users whose R_ID appears as R_USER_ID in R_USER_GROUP rows for the given group
		// id, ordered by name; a group with no members yields an empty array.
		ModelQueries.forEach(
				User.class,
				c -> c.addInSubquery("R_ID", "R_USER_ID",
						"R_USER_GROUP", c2 -> {
							c2.addEqual("R_GROUP_ID", groupId);
						}), OrderBy.asc("R_NAME"),
				item -> array.addValue(item.toJson(JsonMode.SIMPLE)));
		return array;
	}

	@AccessControl2(roles = Role.ADMIN)
	@Transactional
	public void addUser(String userId, Group group) {
		GroupService.addUserToGroup(group, ModelQueries.findById(User.class, userId));
	}

	@AccessControl2(roles = Role.ADMIN)
	@Transactional
	public void removeUser(String userId, Group group) {
		GroupService.removeUserFromGroup(group, userId);
	}

	@AccessControl2(roles = Role.ADMIN)
	public ViewResult create() {
		return update(null);
	}

	@AccessControl2(roles = Role.ADMIN)
	public ViewResult update(Group group) {
		JsonObject json = new JsonObject();
		if (group != null) {
			json.putValue("group", group.toJson(JsonMode.SIMPLE));
		}
		return new ViewResult("GroupForm", json);
	}

	@Transactional
	@AccessControl2(roles = Role.ADMIN)
	public JsonObject save(User user, JsonObject json) {
		String id = json.getString("id");
		// A blank or missing id means a new group; otherwise the existing group is loaded by that
		// id.
		Group group = StringUtils.isBlank(id) ? new Group() : ModelQueries.getById(Group.class, id);
		// The group id is set and checked only while the group is unsaved, so an existing group's
		// id can't be changed through this call; a new id must pass identifier validation and must
		// not be taken by another group.
		if (!group.isPersistent()) {
			group.setGroupid(json.getString("groupId"));
			if (!AppUtils.isValidIdentifier(group.getGroupid())) {
				throw ErrorType.INVALID_GROUP_ID.newException();
			}
			if (!GroupService.isGroupIdAvailable(group.getGroupid())) {
				throw ErrorType.IS_NOT_UNIQUE_GROUPID.newException();
			}
		}
		// Name, description and the auto-assignment flag are overwritten on every save, for new
		// and existing groups alike.
		group.setName(json.getString("name"));
		group.setDescription(json.getString("description"));
		group.setAutoAssignment(json.isTrue("autoAssignment"));
		group.save();

		if (group.isPersistent()) {
			logger.info(group + "_updated_by_" + user + "_" + json.render());
		} else {
			logger.info(group + "_created_by_" + user + "_" + json.render());
		}
		return group.toJson(JsonMode.SIMPLE);
	}

	@Transactional
	@AccessControl2(method = HttpMethod.POST, roles = Role.ADMIN)
	public void remove(User user, Group group) {
		GroupService.deleteGroup(group);
		logger.info("Group(" + group + ")_removed_by_" + user);
	}

}
