/*
 * Represents one grantee of an access entry (all users, a book's project members, a single user or
 * a group) and decides whether a given user falls under it. matches picks the test by accessor
 * type, toJson writes the entry out, and compareTo orders entries by type, then by name.
 */
package com.zensario.base.domain;

import com.zensario.book.BookUtils;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonSerializable;
import com.zensario.model.Model;

public class Accessor implements JsonSerializable, Comparable {
	public Accessor(AccessorType accessorType, String id, String name, AccessControlType accessControlType) {
		this.accessorType = accessorType;
		this.id = id;
		this.name = name;
		this.accessControlType = accessControlType;
	}

	public final String getId() {
		return id;
	}

	public final AccessorType getAccessorType() {
		return accessorType;
	}

	/**
	 * For PROJECT_MEMBERS the id is a book id. A missing book, or a book without R_PROJECT_ID,
	 * yields false; otherwise leaders and members of that project match.
	 */
	public final boolean matches(User user) {
		switch (accessorType) {
		case ALL_USERS:
			return true;

		case PROJECT_MEMBERS:
			Model book = BookUtils.findBookById(id);

			if (book == null) {
				return false;
			}

			String projectId = book.getStringAttribute("R_PROJECT_ID");

			if (projectId == null) {
				return false;
			}
			return com.zensario.model.AccessControlHelper.hasAccess(projectId, user, AccessControlType.PROJECT_LEADER, AccessControlType.PROJECT_MEMBER);

		case USER:
			return id.equals(user.getId());

		case GROUP:
			return GroupService.isMemberOfGroup(id, user);

		default:
			return false;
		}
	}

	@Override
	public JsonObject toJson(final JsonMode mode) {
		JsonObject jobj = new JsonObject();

		jobj.putEnum("type", accessControlType);
		jobj.putEnum("accessorType", accessorType);

		// For these two types the output id is the type name rather than the stored id, so a
		// PROJECT_MEMBERS entry shows its type, not its book id.
		if (accessorType == AccessorType.ALL_USERS || accessorType == AccessorType.PROJECT_MEMBERS) {
			jobj.putString("id", accessorType.toString());
		} else {
			jobj.putString("id", id);
		}

		jobj.putString("name", name);
		return jobj;
	}

	@Override
	public String toString() {
		return toJson(JsonMode.SIMPLE).toString();
	}

	@Override
	public int compareTo(Object o) {
		Accessor al2 = (Accessor) o;

		if (accessorType == al2.accessorType) {
			return name.compareTo(al2.name);
		} else {
			// Entries of different types sort by AccessorType declaration order; entries of the
			// same type fall back to name order above.
			return accessorType.ordinal() - al2.accessorType.ordinal();
		}
	}

	private final AccessorType accessorType;
	private final String id;
	private final String name;
	private final AccessControlType accessControlType;

}
