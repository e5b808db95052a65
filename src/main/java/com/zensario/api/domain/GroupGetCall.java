/*
 * Returns one group, looked up by groupId, as SIMPLE JSON under "group". A blank groupId or an
 * unknown group adds an error instead.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.GroupService;
import com.zensario.json.JsonMode;
import com.zensario.model.Model;

import org.apache.commons.lang3.StringUtils;

public class GroupGetCall extends ApiRequestHandler {

    @Override
    public void execute() {
        String groupId = null;
        // Assigns and tests in one step; blank covers null, empty and whitespace-only values.
        if (StringUtils.isBlank(groupId = getParameter("groupId"))) {
            addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "groupId");
            return;
        }
        Model model = GroupService.findFirstGroupByGroupId(groupId);
        if (model == null) {
            addError(ErrorType.GROUP_NOT_EXIST);
            return;
        }
        putValue("group", model.toJson(JsonMode.SIMPLE));
    }
}
