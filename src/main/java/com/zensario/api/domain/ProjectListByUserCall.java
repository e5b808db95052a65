/*
 * Returns summary JSON for the root projects of a user's ProjectTree, after confirming the user
 * exists.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.json.JsonArray;
import com.zensario.project.Project;
import com.zensario.project.ProjectTree;

import java.util.Collection;

public class ProjectListByUserCall extends ApiRequestHandler {

	@Override
	public void execute() {
		checkRequired("userId", true);
		if (hasErrors()) return;

		User user = Users.findByUserid(getParameter("userId"));
		if (user == null) {
			addError(ErrorType.USER_NOT_EXIST);
		} else {
			ProjectTree tree = new ProjectTree(user);
			tree.getRootProjects();

			JsonArray projects = new JsonArray();
			// The returned list comes from this second tree. Each root project adds one summary
			// object to the array.
			ProjectTree tree2 = new ProjectTree(user);
			Collection<Project> list = tree2.getRootProjects();
			list.forEach(project -> projects.addValue(project.toSummaryJson()));
			putValue("projects", projects);
		}
	}
}
