/*
 * Ensures a stored book keeps at least one owner entry that still resolves, granting book
 * ownership to the current request user when none does. syncOwners collects the non-blank
 * accessors of the book's owner access entries. It then decides among three cases: no accessors, a
 * lone project-members accessor, or a set of user and group ids.
 */
package com.zensario.book.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.AccessControl;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.AccessorType;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.User;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class BookOwnershipSync {

	private final Book book;

	public BookOwnershipSync(Book book) {
		// Null and unsaved books are rejected with an IllegalArgumentException.
		if (book == null || !book.isPersistent()) {
			throw new IllegalArgumentException();
		}

		this.book = book;
	}

	public final void syncOwners() {
		Condition condition = new Condition();
		condition.addEqual("R_SUBJECT", book.getId());
		condition.addEqual("R_TYPE", AccessControlType.BOOK_OWNER);

		List<AccessControl> ownerships = ModelQueries.findAll(AccessControl.class, condition);

		Set<String>	accessors = new HashSet<>();
		for (AccessControl ownership : ownerships) {
			String accessor = ownership.getAccessor();
			if (StringUtils.isNotBlank(accessor)) {
				accessors.add(accessor);
			}
		}

		if (accessors.isEmpty()) {
			grantOwner();
			return;
		}

		// A lone project-members entry stays valid while R_PROJECT_ID names an existing project; a
		// missing attribute or project leads to a new grant.
		if (accessors.size() == 1 && accessors.contains(AccessorType.PROJECT_MEMBERS.toString())) {
			String projectId = book.getStringAttribute("R_PROJECT_ID");
			if (projectId != null) {
				Project project = ModelQueries.findById(Project.class, projectId);
				if (project != null) {
					return;
				}
			}

			grantOwner();

			return;
		}

		boolean found = false;
		// One existing user or group is enough. The project-members marker is skipped, so
		// {project-members, id-of-removed-user} with no matching user or group gets a grant.
		for (String accessor : accessors) {
			if (accessor.equals(AccessorType.PROJECT_MEMBERS.toString())) {
				continue;
			}

			User user = ModelQueries.findById(User.class, accessor);
			if (user != null) {
				found = true;
				break;
			}

			Group group = ModelQueries.findById(Group.class, accessor);
			if (group != null) {
				found = true;
				break;
			}
		}

		if (!found) {
			grantOwner();
		}
	}

	private void grantOwner() {
		AccessControlHelper.grant(AccessControlType.BOOK_OWNER, book, RequestContext.requireUser());
	}
}
