/*
 * Links one user to one group by their ids, one record per membership. The no-argument constructor
 * leaves both ids null; the other copies them from a user and a group.
 */
package com.zensario.base.domain;

import com.zensario.model.Model;

public class UserGroup extends Model {
	private static final long serialVersionUID = -1168845415012460842L;

	private String userId;

	private String groupId;

	public UserGroup() {
	}

	public UserGroup(User user, Group group) {
		this.userId = user.getId();
		this.groupId = group.getId();
	}

	public String getUserId() {
		return userId;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}

	public String getGroupId() {
		return groupId;
	}

	public final void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
