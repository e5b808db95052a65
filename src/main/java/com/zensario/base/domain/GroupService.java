/*
 * Looks up groups and changes their membership, keeping an in-memory map from group id to member
 * user ids for membership checks. The map is built lazily from all UserGroup rows and thrown away
 * by clearGroupCache, which every mutating method here calls before broadcasting GROUP_CHANGE to
 * the cluster. A generation counter, read and bumped under the class lock, stops a build that
 * raced a clear from being installed. An empty map means not loaded, which is why a loaded map
 * always holds a placeholder entry.
 */
package com.zensario.base.domain;

import com.zensario.base.tool.event.EventType;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.util.AppUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GroupService {
    /**
     * Starts as an immutable empty map meaning not loaded; once built it is a ConcurrentHashMap,
     * so clearing it in place is allowed.
     */
    private static volatile Map<String, Set<String>> groupMembersCache = Collections.emptyMap();

    /** Bumped by every clear, guarded by GroupService.class. */
    private static long cacheGeneration;

    public static Group findGroupById(String id) {
        return ModelQueries.findById(Group.class, id);
    }

    public static Group findFirstGroupByGroupId(String gid) {
        Condition condition = new Condition();
        condition.addEqual("R_GROUPID", gid);

        List<Group> groups = ModelQueries.findAll(Group.class, condition);

        // Several groups may share a group id; only the first row returned is used.
        if (groups.isEmpty()) return null;

        return groups.get(0);
    }

    public static boolean isGroupIdAvailable(String gid) {
        return findFirstGroupByGroupId(gid) == null;
    }

    public static boolean isMemberOfGroup(String gid, User user) {
        // The cache is loaded lazily on the first membership check. Concurrent callers may each
        // build it; a build that overlaps a cache clear is not kept.
        Map<String, Set<String>> cache = groupMembersCache;
        // Emptiness is the not-loaded signal; the random placeholder key keeps a built map
        // non-empty even when there are no memberships.
        if (cache.isEmpty()) {
            long generation;
            synchronized (GroupService.class) {
                generation = cacheGeneration;
            }
            Map<String, Set<String>> loadedCache = new ConcurrentHashMap<>();

            // placeholder entry so a loaded cache is never empty
            loadedCache.put(AppUtils.generateRandomHex(), Collections.emptySet());

            ModelQueries.forEach(UserGroup.class, selected -> {
                String groupId = selected.getGroupId();
                String userId = selected.getUserId();

                if (!loadedCache.containsKey(groupId)) {
                    loadedCache.put(groupId, new HashSet<>());
                }

                Set<String> members;

                if ((members = loadedCache.get(groupId)) != null) {
                    members.add(userId);
                }
            });

            synchronized (GroupService.class) {
                // If a clear ran during the build, the generation moved on and the result is used
                // only for this call, so the next check rebuilds.
                if (generation == cacheGeneration) groupMembersCache = loadedCache;
            }
            cache = loadedCache;
        }

        Set<String> members;

        // An unknown group id yields no set and so false, just like a user who is not a member.
        if ((members = cache.get(gid)) != null) {
            if (members.contains(user.getId())) return true;
        }

        return false;
    }

    public static void clearGroupCache() {
        synchronized (GroupService.class) {
            cacheGeneration++;
            // Clearing in place empties the shared map, so the next membership check sees it empty
            // and rebuilds.
            if (!groupMembersCache.isEmpty()) groupMembersCache.clear();
        }
    }

    public static void deleteGroup(Group group) {
        group.delete();
        // Clearing the local cache and then broadcasting is the same sequence used after each
        // membership change in this class.
        clearGroupCache();
        ClusterBroadcaster.INSTANCE.broadcast(EventType.GROUP_CHANGE);
    }

    public static void addUserToGroup(Group group, User user) {
        if (user == null) return;

        UserGroup userGroup = new UserGroup();
        userGroup.setGroupId(group.getId());
        userGroup.setUserId(user.getId());
        userGroup.save();
        clearGroupCache();
        ClusterBroadcaster.INSTANCE.broadcast(EventType.GROUP_CHANGE);
    }

    public static void removeUserFromGroup(Group group, String userId) {
        ModelQueries.delete(UserGroup.class, condition -> {
            condition.addEqual("R_GROUP_ID", group.getId());
            condition.addEqual("R_USER_ID", userId);
        });

        clearGroupCache();
        ClusterBroadcaster.INSTANCE.broadcast(EventType.GROUP_CHANGE);
    }
}
