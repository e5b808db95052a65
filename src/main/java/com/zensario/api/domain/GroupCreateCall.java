/*
 * Creates a group from groupId, name and an optional description after checking lengths, the
 * identifier form and that no group already has that groupId.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.GroupService;
import com.zensario.util.AppUtils;

public class GroupCreateCall extends ApiRequestHandler {

    @Override
    public void execute() {
        checkParameter("groupId", true, 30);
        checkParameter("name", true, 100);
        checkParameter("description", false, 2000);
        final String groupId = getParameter("groupId");
        // Errors accumulate rather than return early, so an invalid groupId that is also taken
        // reports both. A missing groupId is left to checkParameter.
        if (groupId != null) {
        	if (!AppUtils.isValidIdentifier(groupId)) {
        		addErrorMessage(ErrorType.INVALID_GROUP_ID, "groupId");
        	}
            Group savedGroup = GroupService.findFirstGroupByGroupId(groupId);
            if (savedGroup != null) {
                addError(ErrorType.GROUP_ID_CONFLICT);
            }
        }
        if (!hasErrors()) {
            Group group = new Group();
            group.setGroupid(groupId);
            group.setName(getParameter("name"));
            group.setDescription(getParameter("description"));
            group.insert();
        }
    }
}
