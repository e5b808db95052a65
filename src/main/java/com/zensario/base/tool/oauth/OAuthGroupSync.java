/*
 * Reconciles the groups an OAuth profile reports with stored Group records, matched by groupid.
 * syncGroups ensures each reported group exists in storage and returns the record ids for
 * assignment. hasGroupChanges compares the profile's groups with the user's current ones to decide
 * whether that assignment is needed. Renames are applied and detected only while
 * Preference.SUPPORT_OAUTH_GROUP_SYNC is on.
 */
package com.zensario.base.tool.oauth;

import com.zensario.base.domain.Group;
import com.zensario.base.domain.GroupService;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class OAuthGroupSync {

    private static final Logger log = Logger.getLogger(OAuthGroupSync.class.getName());

    /**
     * Returns one record id per entry of info.getGroups(), in that order.
     */
    static String[] syncGroups(OAuthUserInfo info) {
        List<String> pkeys = new ArrayList<>();
        for(Group group : info.getGroups()) {
            Group dbGroup = GroupService.findFirstGroupByGroupId(group.getGroupid());
            if (dbGroup != null) {
                pkeys.add(dbGroup.getId());
                // An existing group keeps its stored name unless name sync is enabled.
                if (Preference.SUPPORT_OAUTH_GROUP_SYNC.getBoolean() && !group.getName().equals(dbGroup.getName())) {
                    dbGroup.setName(group.getName());
                    dbGroup.save();
                }
            }
            else {
                // Unknown groupids are created whatever the sync preference is, and each creation
                // is logged at WARNING.
                dbGroup = new Group();
                dbGroup.setGroupid(group.getGroupid());
                dbGroup.setName(group.getName());
                dbGroup.save();
                pkeys.add(dbGroup.getId());
                log.log(Level.WARNING, "new_group_created(" + group + ")");
            }
        }

        return pkeys.toArray(new String[0]);
    }

    static boolean hasGroupChanges(OAuthUserInfo info, User user) {
        // Wildcard groups never report changes, so updateUser leaves the user's groups as they
        // are.
        if (info.isWildcardGroups()) {
            return false;
        }
        else {
            // Keyed by groupid, so duplicate ids on either side collapse into one entry.
            Map<String, Group> local = new HashMap<>();
            for(Group g : user.getGroups()) {
                local.put(g.getGroupid(), g);
            }
            Map<String, Group> remote = new HashMap<>();
            for(Group g : info.getGroups()) {
                remote.put(g.getGroupid(), g);
            }
            // Equal sizes plus every remote key present means the id sets match; e.g. local {a,b}
            // and remote {a,c} have the same size, but 'c' is missing, so the result is true.
            if (local.size() != remote.size()) {
                return true;
            }
            else {
                for(String key : remote.keySet()) {
                    if (!local.containsKey(key)) {
                        return true;
                    }
                    else if (Preference.SUPPORT_OAUTH_GROUP_SYNC.getBoolean() && !local.get(key).getName().equals(remote.get(key).getName())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
