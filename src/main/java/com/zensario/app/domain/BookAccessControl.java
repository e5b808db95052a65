/*
 * Loads every access-control record whose subject is this book once, at construction, and groups
 * each record's accessor by control type; later calls read only that in-memory map. hasAccess
 * answers whether a user matches any accessor of the requested types. listAssignees expands those
 * accessors into JSON user entries, looking up single users, group members, all users or the
 * project's cached access list, and flags users who watch the book. Both methods apply the same
 * role rule: owner and collaborator need a writer, while reviewer needs a reader or a writer.
 */
package com.zensario.app.domain;

import com.zensario.base.domain.AccessControl;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Accessor;
import com.zensario.base.domain.AccessorType;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Watch;
import com.zensario.base.domain.WatchType;
import com.zensario.book.BookUtils;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Caches access control information of a single book. **/
final class BookAccessControl {
	
	private final String bookId;
	/**
	 * A type with no usable records has no key, and both lookup methods treat a missing key as
	 * having no accessors.
	 */
	private final Map<AccessControlType, List<Accessor>> accessorsByType = new HashMap<>();
	
	BookAccessControl(String bookId) {
		this.bookId = bookId;
		
		// Cache book access control.
		ModelQueries.forEach(AccessControl.class, condition -> {
			condition.addEqual("R_SUBJECT", bookId);
		}, control -> { Accessor accessorInfo;
			// Records without accessor info are dropped, so a type whose records all lack it never
			// gets a key.
			if ((accessorInfo = control.getAccessorInfo()) == null)
				return;
			
			AccessControlType type = control.getType();
			if (!this.accessorsByType.containsKey(type))
				this.accessorsByType.put(type, new ArrayList<>());
			this.accessorsByType.get(type).add(accessorInfo);
		});
	}
	
	/**
	 * Types are checked in argument order, and the method returns true at the first matching
	 * accessor; a null user or an empty type list gives false. The role check runs before any
	 * accessor is compared, so a user who is neither reader nor writer never passes BOOK_REVIEWER,
	 * even when named directly.
	 */
	final boolean hasAccess(final User user, final AccessControlType... typesToCheck) {
		if (user == null)
			return false;
		
		for (AccessControlType type : typesToCheck) {
			if (type == AccessControlType.BOOK_OWNER || 
					type == AccessControlType.BOOK_COLLABORATOR) {
				if (!user.isWriter())
					continue;
			} else if (type == AccessControlType.BOOK_REVIEWER) {
				if (user.isReader() || user.isWriter())
					;
				else
					continue;
			}
			
			List<Accessor> accessors;
			if ((accessors = this.accessorsByType.get(type)) == null)
				continue;
			
			for (Accessor accessor : accessors) {
				if (accessor.matches(user))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Produces one entry per distinct user across all requested types, and earlier types win:
	 * asking for BOOK_OWNER then BOOK_REVIEWER lists a user who holds both once, tagged as owner.
	 * Output follows accessor order within each type, and group and all-users expansions are
	 * sorted by name.
	 */
	final JsonArray listAssignees(AccessControlType... assigneeTypes) {
		// Step 1. Find out all current users who subscribe the book (notification watchers).
		HashSet<String> watcherIds = new HashSet<>();
		// Watchers are gathered once as creator values, so each entry can be flagged without a
		// query per user.
		ModelQueries.forEach(Watch.class, condition -> {
			condition.addEqual("R_TYPE", WatchType.BOOK);
			condition.addEqual("R_SUBJECT", this.bookId);
		}, watch -> watcherIds.add(watch.getCreator()));
		
		HashSet<String> addedIds = new HashSet<>();
		JsonArray array = new JsonArray();
		for (AccessControlType type : assigneeTypes) {
			List<Accessor> accessors;
			if ((accessors = this.accessorsByType.get(type)) == null)
				continue;
			
			for (Accessor accessor : accessors) { String accessorId = accessor.getId();
				AccessorType accessorType = accessor.getAccessorType();
				switch (accessorType) {
				case USER: {
					User user;
					if ((user = ModelQueries.findById(User.class, accessorId)) != null)
						addUser(array, addedIds, watcherIds, type, accessorType, user);
					break;
				}
				case GROUP: {
					// Selects users whose id appears in the user-group rows for this group id.
					ModelQueries.forEach(User.class, condition -> {
						condition.addInSubquery("R_ID", "R_USER_ID", "R_USER_GROUP", 
								innerCondition -> innerCondition.addEqual("R_GROUP_ID", accessorId));
					}, OrderBy.asc("R_NAME"), user -> {
						addUser(array, addedIds, watcherIds, type, accessorType, user);
					});
					break;
				}
				case ALL_USERS: {
					ModelQueries.forEach(User.class, OrderBy.asc("R_NAME"), user -> {
						addUser(array, addedIds, watcherIds, type, accessorType, user);
					});
					break;
				}
				// Members come from the project's cached access list rather than the user table,
				// so this branch does not apply addUser's role check or its _selectable flag.
				case PROJECT_MEMBERS: {
					Model book; String projectId;
					// Nothing is added when the book cannot be found or has no project id.
					if ((book = BookUtils.findBookById(this.bookId)) != null && 
							(projectId = book.getStringAttribute("R_PROJECT_ID")) != null) {
						JsonArray projectAccessControl = AccessProfileCache.getInstance().getAccess(projectId);
						projectAccessControl.forEachObject(projectAccess -> { String memberId;
							// A member whose id was already added for an earlier accessor or type
							// is skipped.
							if (addedIds.contains(memberId = projectAccess.getString("id")))
								return;
							
							projectAccess.putValue("type", type.toJson());
							projectAccess.putString("assignType", accessorType.name());
							if (watcherIds.contains(projectAccess.getString("userid")))
								projectAccess.putBoolean("watched", true);
							addedIds.add(memberId);
							array.addValue(projectAccess);
						});
					}
					break;
				}
				}
			}
		}
		return array;
	}
	
	// Add the JSON entry of a user, unless already added or lacking the role's required permission
	private static void addUser(JsonArray array, Set<String> addedIds, Set<String> watcherIds, 
			AccessControlType type, AccessorType accessorType, User user) {
		if (addedIds.contains(user.getId()))
			return;
		
		if (type == AccessControlType.BOOK_OWNER || 
				type == AccessControlType.BOOK_COLLABORATOR) {
			if (!user.isWriter())
				return;
		} else if (type == AccessControlType.BOOK_REVIEWER) {
			if (user.isReader() || user.isWriter())
				;
			else
				return;
		}
		
		// The simple user JSON gains a lowercase userid copy of userId, the role type, the way the
		// user was reached, such as GROUP, and a selectable flag.
		JsonObject json = user.toJson(JsonMode.SIMPLE);
		json.putString("userid", json.getString("userId"));
		json.putValue("type", type.toJson());
		json.putString("assignType", accessorType.name());
		json.putBoolean("_selectable", true);
		if (watcherIds.contains(user.getUserid()))
			json.putBoolean("watched", true);
		array.addValue(json);
		// The id is recorded only after a successful add, so a user rejected by the role rule can
		// still be added for a later type in the same call.
		addedIds.add(user.getId());
	}
	
}
