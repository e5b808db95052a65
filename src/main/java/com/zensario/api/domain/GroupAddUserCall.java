/*
 * Adds users to a group named by groupId. User ids come from a single "user" parameter and a
 * "users" array and are resolved to stored users. Each user who is not already a member gets a new
 * membership row.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.GroupService;
import com.zensario.base.domain.User;
import com.zensario.base.domain.UserGroup;
import com.zensario.base.domain.Users;
import com.zensario.json.JsonArray;
import com.zensario.model.ModelQueries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class GroupAddUserCall extends ApiRequestHandler {

    @Override
    public void execute() {
        checkParameter("groupId", true, 30);
        if (!hasErrors()) {
            Group group = GroupService.findFirstGroupByGroupId(getParameter("groupId"));
            if (group == null) {
                addError(ErrorType.GROUP_NOT_EXIST);
                return;
            }
            // hasJsonBody records an error for an empty id set and for each unknown id, so a
            // single bad id stops every insert, not just its own.
            List<User> users = hasJsonBody();
            if (!hasErrors()) {
                // add only users that are not yet members
                users.forEach(user-> {
                    // A count of zero for this R_GROUP_ID and R_USER_ID pair is the only condition
                    // for inserting, so repeating the call with the same users changes nothing.
                    int count = ModelQueries.count(UserGroup.class, query-> {
                        query.addEqual("R_GROUP_ID", group.getId());
                        query.addEqual("R_USER_ID", user.getId());
                    });
                    if (count == 0) {
                        new UserGroup(user, group).insert();
                    }
                });
            }
        }
    }

    protected final List<User> hasJsonBody() {
        Set<String> ids = collectUserIds();
        if (ids.isEmpty()) {
            addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "user or users");
            return Collections.emptyList();
        }
        final List<User> entries = new ArrayList<User>();
        // Each unknown userid adds its own USER_NOT_EXIST message and is skipped. The return only
        // leaves this lambda, so the remaining ids are still resolved and reported.
        ids.forEach( userid-> {
            User savedUser = Users.findByUserid(userid);
            if (savedUser == null) {
                addErrorMessage(ErrorType.USER_NOT_EXIST, userid);
                return;
            }
            entries.add(savedUser);
        });
        return entries;
    }

    private Set<String> collectUserIds() {
        // A HashSet merges ids given in both parameters or repeated in the array; e.g. user "a"
        // with users ["a","b"] gives {a, b}. A blank user is ignored.
        final Set<String> ids = new HashSet<String>();
        String one = getParameter("user");
        if (StringUtils.isNotBlank(one)) {
            ids.add(one);
        }
        JsonArray array = getArrayParameter("users");
        if (array != null) {
            array.forEachString(current-> {
                ids.add((String) current);
            });
        }
        return ids;
    }
}
