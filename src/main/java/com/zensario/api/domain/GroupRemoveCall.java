/*
 * Handles a request to delete a group named by the groupId parameter, reporting an error instead
 * of deleting when the id is blank or matches no group.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.GroupService;

import org.apache.commons.lang3.StringUtils;

public class GroupRemoveCall extends ApiRequestHandler {

	@Override
	public void execute() {
		String groupId;
		if (StringUtils.isBlank(groupId = getParameter("groupId"))) {
			addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "groupId");
		} else {
			// The lookup takes the first group with this id, so only that group is deleted.
			Group group = GroupService.findFirstGroupByGroupId(groupId);
			if (group == null) {
				addError(ErrorType.GROUP_NOT_EXIST);
			} else {
				group.delete();
			}
		}

	}
}
