/*
 * Updates the name and description of an existing group found by its groupId, then saves it.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.GroupService;

public class GroupUpdateCall extends ApiRequestHandler {

	@Override
	public void execute() {
		// All three checks run before hasErrors is tested, so one response can report problems
		// from several parameters at once.
		checkParameter("groupId", true, 30);
		checkParameter("name", true, 100);
		checkParameter("description", false, 2000);

		if (!hasErrors()) {
			Group group = GroupService.findFirstGroupByGroupId(getParameter("groupId"));
			if (group == null) {
				addError(ErrorType.GROUP_NOT_EXIST);
			} else {
				group.setName(getParameter("name"));
				// The description is always overwritten, even when the request leaves it out.
				group.setDescription(getParameter("description"));
				group.save();
			}
		}

	}
}
