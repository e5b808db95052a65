/*
 * Spreads access control entries through the project hierarchy. grantAccess and revokeAccess push
 * one entry down to every descendant. initAccess seeds a new project from its creator or from its
 * parent. changeParentAccess replaces a moved subtree's entries with those of the new parent.
 * Children are read through getChildren, so each level queries the store.
 */
package com.zensario.project;

import com.zensario.base.domain.AccessControl;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;

import java.util.Iterator;
import java.util.List;

public final class ProjectAccessManager {

	/**
	 * Only the descendants receive the grant, not the named project itself; an unknown id does
	 * nothing.
	 */
	public static void grantAccess(AccessControlType type, String projectId, String accessor) {
		Project project = ModelQueries.findById(Project.class, projectId);
		grantAccessToChildren(type, project, accessor);
	}

	private static void grantAccessToChildren(AccessControlType type, Project project, String accessor) {
		if (project == null) {
			return; // no such project
		}
		project.getChildren().forEach((child) -> {
			AccessControlHelper.grant(type, child.getId(), accessor);
			grantAccessToChildren(type, child, accessor);
		});
	}

	/**
	 * Mirrors grantAccess: it revokes from every descendant but not from the named project.
	 */
	public static void revokeAccess(AccessControlType type, String projectId, String accessor) {
		Project project = ModelQueries.findById(Project.class, projectId);
		revokeAccessFromChildren(type, project, accessor);
	}

	private static void revokeAccessFromChildren(AccessControlType type, Project project, String accessor) {
		if (project == null) {
			return; // no such project
		}
		project.getChildren().forEach((child) -> {
			AccessControlHelper.revoke(type, child.getId(), accessor);
			revokeAccessFromChildren(type, child, accessor);
		});
	}

	private static List<AccessControl> getAccessControls(Project project) {
		Condition cond = new Condition();
		cond.addEqual("SUBJECT", project.getId());
		return ModelQueries.findAll(AccessControl.class, cond);
	}

	public static void initAccess(Project project, User me) {
		Project parent = project.getParent();
		if (parent == null) {
			// A top-level project makes its creator leader first, so the creator leads it even
			// when the admin sweep is off.
			AccessControlHelper.grant(AccessControlType.PROJECT_LEADER, project, me);
			// The admin sweep runs only when the preference asks for it; the creator is already leader.
			if (Preference.SET_ADMIN_AS_PROJECT_LEADER.getBoolean() == false) {
				return;
			}
			// set admin as project leader
			Iterator<User> iter = Users.iterateUsers();
			while (iter.hasNext()) {
				User user = iter.next();
				// The creator is skipped because the grant above already covers them.
				if (user.isAdmin() && !user.getId().equals(me.getId())) {
					AccessControlHelper.grant(AccessControlType.PROJECT_LEADER, project, user);
				}
			}
		} else {
			// parent != null
			getAccessControls(parent).forEach((ac) -> AccessControlHelper.grant(ac.getType(), project, ac.getAccessor()));
		}
	}

	public final void changeParentAccess(Project target, Project origin, Project parent) {
		// Nothing changes unless a new parent differs from the old one; moving a project to the
		// top level leaves its access as it was.
		if ((origin == null) && (parent == null)) {
			return;
		}
		if ((origin != null) && (parent != null) && origin.getId().equals(parent.getId())) {
			return; // the parent not change
		}
		if (parent == null) {
			return;
		}
		// apply access to the whole project tree
		List<AccessControl> list = getAccessControls(parent);
		applyAccessToTree(list, target);
	}

	/**
	 * For the project and each descendant, all entries are deleted and then the parent's list is
	 * granted. If the parent has leader u1 and member u2, every node in the subtree ends with
	 * exactly those two entries.
	 */
	private void applyAccessToTree(List<AccessControl> acls, Project project) {
		// clear!
		clearAccess(project);
		// apply!
		acls.forEach((ac) -> AccessControlHelper.grant(ac.getType(), project, ac.getAccessor()));
		// apply children access
		for (Project child : project.getChildren()) {
			applyAccessToTree(acls, child);
		}
	}

	private static void clearAccess(Project project) {
		Condition condition = new Condition();
		condition.addEqual("SUBJECT", project.getId());
		ModelQueries.delete(AccessControl.class, condition);
	}

}
