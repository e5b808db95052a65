/*
 * Removes a list of users from one group. It reuses the request handling of GroupAddUserCall and
 * only overrides the final step. The groupId parameter is validated first, then the group is
 * looked up, then the user list is read from the JSON body. Membership rows are deleted only when
 * no earlier step has recorded an error.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.GroupService;
import com.zensario.base.domain.User;
import com.zensario.base.domain.UserGroup;
import com.zensario.model.ModelQueries;

import java.util.List;

public class GroupRemoveUserCall extends GroupAddUserCall {

	@Override
	public void execute() {
		checkParameter("groupId", true, 30);
		if (!hasErrors()) {
			Group group = GroupService.findFirstGroupByGroupId(getParameter("groupId"));
			if (group == null) {
				addError(ErrorType.GROUP_NOT_EXIST);
			} else {
				// The inherited hasJsonBody supplies the users and can itself add errors, so
				// hasErrors is checked again before any user is touched.
				List<User> users = hasJsonBody();
				if (!hasErrors()) {
					// Each user is unlinked by deleting UserGroup rows whose R_GROUP_ID and
					// R_USER_ID match this group and that user.
					users.forEach(user -> ModelQueries.delete(UserGroup.class,
							condition -> {
								condition.addEqual("R_GROUP_ID", group.getId());
								condition.addEqual("R_USER_ID", user.getId());
							}));
				}
			}
		}

	}
}
