/*
 * Replaces all of one user's group memberships with a given list of group ids. The old UserGroup
 * rows are deleted, one row per given id is saved, and then the group cache is cleared and
 * GROUP_CHANGE broadcast. A null or empty list leaves the user with no groups.
 */
package com.zensario.base.domain;

import com.zensario.base.tool.event.EventType;
import com.zensario.json.JsonArray;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.system.ClusterBroadcaster;

import java.util.concurrent.atomic.AtomicInteger;

public final class UserGroupUpdater {
    private final User user;

    public UserGroupUpdater(User user) {
        this.user = user;
    }

    public final void setGroupsFromArray(JsonArray array) {
        String[] groups = new String[array == null ? 0 : array.size()];

        if (array != null) {
            // The counter is an AtomicInteger because the lambda cannot change a local int; it
            // fills the array in iteration order.
            AtomicInteger index = new AtomicInteger(0);

            array.forEachString(v -> {
                groups[index.getAndIncrement()] = v;
            });
        }

        setGroups(groups);
    }

    public final void setGroups(String... groups) {
        // Removing before adding lets the same method serve for both changing groups and re-saving
        // the same set.
        removeUserGroups();
        addUserGroups(groups);
        GroupService.clearGroupCache();
        ClusterBroadcaster.INSTANCE.broadcast(EventType.GROUP_CHANGE);
    }

    private void removeUserGroups() {
        // A user not yet persisted has no stored memberships, so there is nothing to delete.
        if (user.isPersistent()) {
            Condition condition;
            (condition = new Condition()).addEqual("R_USER_ID", user.getId());

            ModelQueries.delete(UserGroup.class, condition);
        }
    }

    private void addUserGroups(String[] groups) {
        if (groups == null) return;

        // Ids are stored as given, without checking that the group exists or removing duplicates,
        // so a repeated id saves a duplicate row.
        for (String gid : groups) {
            UserGroup userGroup;
            (userGroup = new UserGroup()).setGroupId(gid);
            userGroup.setUserId(user.getId());
            userGroup.save();
        }
    }
}
