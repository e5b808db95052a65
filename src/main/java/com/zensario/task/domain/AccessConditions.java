/*
 * Builds query conditions that limit a model query to rows whose R_ID appears as R_SUBJECT in
 * R_ACCESS_CONTROL entries with one of the given types. The accessor of such an entry must be the
 * user, one of the user's groups, or the all-users accessor.
 */
package com.zensario.task.domain;

import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.AccessorType;
import com.zensario.base.domain.User;
import com.zensario.model.Condition;

import java.util.HashSet;
import java.util.Set;

final class AccessConditions {

	static Condition accessibleTo(final User user) {
		new AccessConditions();
		return conditionFor(user, AccessControlType.OWNER, AccessControlType.COLLABORATOR);
	}

	static Condition accessibleToOwners(final User user) {
		new AccessConditions();
		return conditionFor(user, AccessControlType.OWNER);
	}

	static Condition accessibleToCollaborators(final User user) {
		new AccessConditions();
		return conditionFor(user, AccessControlType.OWNER, AccessControlType.COLLABORATOR);
	}

	private static Condition conditionFor(final User user, final AccessControlType... types) {
		// A set, so an id that appears more than once is passed to the subquery a single time.
		final Set<String> accessorIds = new HashSet<>();

		accessorIds.add(user.getId());
		accessorIds.add(AccessorType.ALL_USERS.toString());

		user.getGroups().forEach(group -> accessorIds.add(group.getId()));

		Condition c;
		(c = new Condition()).addInSubquery("R_ID", "R_SUBJECT", "R_ACCESS_CONTROL", s -> {
			s.addInValues("R_TYPE", types);
			s.addInValues("R_ACCESSOR", accessorIds);
		});
		return c;
	}

}
