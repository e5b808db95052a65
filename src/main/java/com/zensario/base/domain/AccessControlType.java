/*
 * Roles a grant can give, with helpers that map each role to a display label, test for leading
 * roles and serialize the role to JSON.
 */
package com.zensario.base.domain;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;

public enum AccessControlType {
	OWNER,

	COLLABORATOR,

	BOOK_OWNER,

	BOOK_COLLABORATOR,

	BOOK_REVIEWER,

	PROJECT_LEADER,

	PROJECT_MEMBER,

	BOOK_FILE,

	BOOK_FILE_HIDDEN,

	PEER_GROUP_LEADER,

	PEER_GROUP_MEMBER,

	TICKET_PEER_GROUP,

	ES_ACCESSOR,

	DOCUMENT,

	USER;

	/**
	 * Localized label of this type, or the constant name when there is none
	 */
	public final String i18n() {
		// Book and plain variants share one label, and BOOK_REVIEWER uses the reader label; any
		// other constant falls back to its name, e.g. BOOK_FILE yields "BOOK_FILE".
		if (this==BOOK_OWNER || this==OWNER)
			return I18n.translate("label.owner");

		else if (this==BOOK_COLLABORATOR || this==COLLABORATOR)
			return I18n.translate("label.collaborator");

		else if (this==BOOK_REVIEWER)
			return I18n.translate("label.reader");

		else if (this==PEER_GROUP_LEADER)
			return I18n.translate("label.peer_group_leader");

		else if (this==PEER_GROUP_MEMBER)
			return I18n.translate("label.peer_group_member");

		else if (this==PROJECT_LEADER)
			return I18n.translate("label.project_leader");

		else if (this==PROJECT_MEMBER)
			return I18n.translate("label.project_member");

		else
			return toString();
	}

	/**
	 * True for the five leading roles: OWNER, BOOK_OWNER, PROJECT_LEADER, PEER_GROUP_LEADER and
	 * ES_ACCESSOR.
	 */
	public final boolean isMain() {
		return (this==OWNER || this==BOOK_OWNER || this==PROJECT_LEADER || this==PEER_GROUP_LEADER
				|| this==ES_ACCESSOR);
	}

	public final boolean isProject() {
		return (this==PROJECT_LEADER || this==PROJECT_MEMBER);
	}

	/**
	 * The id is the constant name, and the name is the localized label from i18n.
	 */
	public final JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.putString("id", toString());
		json.putString("name", i18n());
		return json;
	}
}
