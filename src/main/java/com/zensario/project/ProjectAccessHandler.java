/*
 * Allows a request only when the current user leads the project named in the servlet path; the
 * requested access types are not consulted.
 */
package com.zensario.project;

import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessHandler;
import com.zensario.base.domain.AccessControlType;
import com.zensario.model.ModelQueries;

import javax.servlet.http.HttpServletRequest;

public class ProjectAccessHandler extends AccessHandler {

	@Override
	public final boolean check(HttpServletRequest request, AccessControlType... types) {
		// the project id is the fifth path segment
		String[] uri = request.getServletPath().split("/");
		Project project = ModelQueries.findById(Project.class, uri[4]);
		// An id with no stored project denies access.
		if (project == null) {
			return false;
		} else {
			return project.isLeader(RequestContext.getUser());
		}
	}

}
