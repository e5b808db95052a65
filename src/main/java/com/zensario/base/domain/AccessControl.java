/*
 * Models one access grant that links a subject ID to an accessor under an AccessControlType role.
 * The accessor string is either the name of AccessorType.ALL_USERS or PROJECT_MEMBERS, or an ID
 * that is looked up as a User, Group or Account. Both getAccessorInfo and toJsonObject resolve
 * that ID through ModelQueries, so each call can query storage.
 */
package com.zensario.base.domain;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;

public class AccessControl extends Model {
	private static final long serialVersionUID = 4836934520939223287L;

	private AccessControlType type;

	/** 문서 ID, 사전 ID, 작업 ID, 카테고리 ID 등 */
	private String subject;

	/** User ID, Group ID, Account ID, ALL_USERS or PROJECT_MEMBERS */
	private String accessor;

	public final AccessControl assign(AccessControlType type, String subject, String accessor) {
		this.type = type;
		this.subject = subject;
		this.accessor = accessor;
		return this;
	}

	public String getSubject() {
		return subject;
	}

	public String getAccessor() {
		return accessor;
	}

	/**
	 * Joins the three fields with underscores, e.g. subject "d1", type OWNER and accessor "u7"
	 * give "d1_OWNER_u7"; a null field shows as "null".
	 */
	public String getKey() {
		return subject + "_" + type + "_" + accessor;
	}

	public final void setAccessor(String accessor) {
		this.accessor = accessor;
	}

	public Accessor getAccessorInfo() {
		if (isAllUsers())
			return new Accessor(AccessorType.ALL_USERS, null, I18n.translate("label.all_users"), type);
		else if (isProjectMembers()) {
			// The project-members accessor carries the subject as its ID, since the grant has no
			// separate member ID.
			return new Accessor(AccessorType.PROJECT_MEMBERS, subject, I18n.translate("label.project_members"), type);
		} else {
			// Lookup order is User, then Group, then Account only when the home app is present; an
			// Account is reported as AccessorType.USER, and null is returned when nothing matches.
			User user = ModelQueries.findById(User.class, accessor);
			if (user != null)
				return new Accessor(AccessorType.USER, user.getId(), user.getName(), type);

			Group group = ModelQueries.findById(Group.class, accessor);
			if (group != null)
				return new Accessor(AccessorType.GROUP, group.getId(), group.getName(), type);

			if (AppUtils.hasHomeApp()) {
				Account account = ModelQueries.findById(Account.class, accessor);
				if (account != null)
					return new Accessor(AccessorType.USER, account.getId(), account.getName(), type);
			}

			return null;
		}
	}

	public boolean isAllUsers() {
		return AccessorType.ALL_USERS.toString().equals(accessor);
	}

	public boolean isProjectMembers() {
		return AccessorType.PROJECT_MEMBERS.toString().equals(accessor);
	}

	public AccessControlType getType() {
		return type;
	}

	public final void setType(AccessControlType type) {
		this.type = type;
	}

	public final JsonObject toJsonObject() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.putString("id", getId());

		String accessor = getAccessor();
		// Unlike getAccessorInfo, this tries only User then Account; when neither matches, the raw
		// accessor string becomes the name and no email is written.
		User user = ModelQueries.findById(User.class, accessor);
		if (user != null) {
			jsonObject.putString("name", user.getName());
			jsonObject.putString("email", user.getEmail());
		} else {
			Account account = ModelQueries.findById(Account.class, accessor);
			if (account != null) {
				jsonObject.putString("name", account.getName());
				jsonObject.putString("email", account.getEmail());
			} else {
				jsonObject.putString("name", accessor);
			}
		}

		jsonObject.putValue("type", type.toJson());
		return jsonObject;
	}
}
