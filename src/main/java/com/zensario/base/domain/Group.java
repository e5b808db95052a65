/*
 * Models a user group with a group ID, name, description and a JSON settings object whose shown
 * key is autoAssignment. Memberships live in UserGroup rows keyed by R_GROUP_ID. getMembers loads
 * them on first call and caches the user IDs on this instance. delete removes those rows and
 * revokes grants that name this group before deleting the group itself.
 */
package com.zensario.base.domain;

import com.zensario.base.tool.text.TextMode;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Group extends Model implements Comparable
{
	private static final long serialVersionUID = -5591629537335758216L;

	private String groupid;

	private String name;

	private String description;

	private JsonObject json;

	private Set<String> members; //object userId

	public String getGroupid()
	{
		return groupid;
	}

	public final void setGroupid(String groupid)
	{
		this.groupid = groupid;
	}

	public String getName()
	{
		return name;
	}

	public final String getFormattedName(TextMode toMode) {
		return toMode.get(name);
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public final void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isAutoAssignment()
	{
		if (json != null && json.isTrue("autoAssignment"))
			return true;

		return false;
	}

	/**
	 * Turning the flag off discards the whole json object instead of clearing just the one key.
	 */
	public final void setAutoAssignment(boolean autoAssignment)
	{
		if (autoAssignment) {
			if (json == null)
				json = new JsonObject();
			json.putBoolean("autoAssignment", true);
		} else {
			if (json != null) {
				json = null;
			}
		}
	}

	public Set<String> getMembers()
	{
		// Filled only once; later calls return the same set without re-querying.
		if (members == null) {
			members = new HashSet<String>();

			Condition c = new Condition();
			c.addEqual("R_GROUP_ID", getId());
			List<UserGroup> list = ModelQueries.findAll(UserGroup.class, c);
			for (UserGroup userGroup : list) {
				members.add(userGroup.getUserId());
			}
		}
		return members;
	}

	@Override
	public void delete() {
		// Membership rows are removed and grants are revoked before the group row goes, so neither
		// is left pointing at a deleted group.
		Condition c = new Condition();
		c.addEqual("R_GROUP_ID", getId());
		ModelQueries.delete(UserGroup.class, c);

		AccessControlHelper.revokeByAccessor(this);

		super.delete();
	}

	@Override
	public String toString() {
		return String.format("%s(%s)", name, groupid);
	}

	@Override
	public JsonObject toJson(JsonMode jsonMode)
	{
		JsonObject json = new JsonObject();
		// API mode exposes only groupId and name; every other mode adds id, description and
		// autoAssignment.
		if (jsonMode == JsonMode.API) {
			json.putString("groupId", groupid);
			json.putString("name", name);

		} else {
			json.putString("id", getId());
			json.putString("groupId", groupid);
			json.putString("name", name);
			json.putString("description", description);
			json.putBoolean("autoAssignment", isAutoAssignment());
		}
		return json;
	}

	@Override
	public int compareTo(Object obj) {
		// A null argument sorts this group after it, and a null own name compares equal to any
		// group.
		Group to = (Group)obj;
		if (to == null)
			return 1;

		if (this.name == null)
			return 0;

		return this.name.compareTo(to.getName());
	}
}
