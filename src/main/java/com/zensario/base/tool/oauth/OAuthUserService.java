/*
 * Creates and refreshes local User records from an OAuthUserInfo profile. createUser copies the
 * identity fields, assigns roles unless the profile has a wildcard role, saves, and then assigns
 * groups. updateUser changes an existing user only while LDAP sync or the OAuth server is
 * configured, and touches name, email, roles and groups only where they differ. Roles arrive as
 * ';'-separated Role names, and group work goes through OAuthGroupSync and UserGroupUpdater.
 */
package com.zensario.base.tool.oauth;

import com.zensario.base.domain.Group;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.domain.UserType;
import com.zensario.base.domain.Users;
import com.zensario.base.domain.UserGroupUpdater;
import com.zensario.model.ModelQueries;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class OAuthUserService {

    private static final Logger log = Logger.getLogger(OAuthUserService.class.getName());

    public final User createUser(OAuthUserInfo info) {
        User user = new User();
        user.setUserid(info.getId());
        user.setName(info.getName());
        user.setEmail(info.getEmail());
        user.setType(UserType.ACTIVE);
        user.setLocale(info.getLocale());
        // A wildcard role skips assignRoles, leaving the role at whatever a new User starts with.
        if (!info.hasWildcardRole()) {
            assignRoles(info, user);
        }
        user.save();
        // Groups are assigned only after the first save.
        if (info.hasGroups()) {
            assignGroups(info, user);
        }
        else if (info.isWildcardGroups()) {
            boolean doFix = false;
            for (final Group group : ModelQueries.findAll(Group.class)) {
                if (group.isAutoAssignment()) {
                    doFix = true;
                    info.addGroup(group);
                }
            }
            if (doFix) {
                assignGroups(info, user);
            }
        }
        return user;
    }

    public final User updateUser(OAuthUserInfo info) {
        if (info == null) {
            throw new IllegalArgumentException("illegal_ouath_user_profile");
        }

        String userid = info.getId();
        if (StringUtils.isBlank(userid)) {
            throw new IllegalArgumentException("id_cannot_be_null");
        }

        User user = Users.findByUserid(userid);
        // An unknown userid returns null; creating the user is left to createUser.
        if (user == null) {
            return user;
        }

        // Outside these two modes, the stored user is returned untouched.
        if (Preference.SYNCHRONIZED_WITH_LDAP.getBoolean() || OAuthRedirector.isConfigured()) {
            info.assignRoles(user);
            boolean hasChanges = false;

            String name = info.getName();
            // A null name or email in the profile keeps the stored value.
            if (name != null && !name.equals(user.getName())) {
                hasChanges = true;
                user.setName(name);
            }

            String email = info.getEmail();
            if (email != null && !email.equals(user.getEmail())) {
                hasChanges = true;
                user.setEmail(email);
            }

            // When rolesChanged reports a difference, the roles are reassigned in full.
            if (rolesChanged(info, user)) {
                hasChanges = true;
                assignRoles(info, user);
            }

            OAuthGroupSync groupSync = new OAuthGroupSync();
            // Groups are written through UserGroupUpdater and don't by themselves trigger
            // user.save().
            if (groupSync.hasGroupChanges(info, user)) {
                assignGroups(info, user);
            }

            if (hasChanges) {
                user.save();
            }
        }

        return user;
    }

    private static void assignRoles(OAuthUserInfo info, User user) {
        // The role is cleared first, so only listed roles remain; e.g. ' admin ' is trimmed and
        // upper-cased to ADMIN before Role.valueOf, while an empty entry or a name with no
        // matching constant throws, is logged, and is skipped.
        user.setRole(0);
        String roles = info.getRoles();
        if (StringUtils.isNotBlank(roles)) {
            String[] roleArray = roles.split(";");

            for(String role : roleArray) {
                role = role.trim().toUpperCase();
                try {
                    user.addRoles(Role.valueOf(role));

                } catch (Throwable t) {
                    log.log(Level.WARNING, "unsupported_role(" + role + ")", t);
                }
            }
        }
    }

    private static void assignGroups(OAuthUserInfo info, User user) {
        // syncGroups can create missing Group records before the updater sets the user's groups.
        UserGroupUpdater groupUpdater = new UserGroupUpdater(user);
        OAuthGroupSync sync = new OAuthGroupSync();
        groupUpdater.setGroups(sync.syncGroups(info));
        user.clearGroupsCache();
    }

    /**
     * Every Role is compared against the requested set, so a role the user holds that is missing
     * from the list also counts as a change. Unlike assignRoles, names aren't trimmed here, so "
     * ADMIN" is logged and ignored. A blank list, like the wildcard, keeps the user's roles.
     */
    private static boolean rolesChanged(OAuthUserInfo info, User user) {
        if (info.hasWildcardRole() || StringUtils.isBlank(info.getRoles())) {
            return false;
        }

        // Every Role starts as unwanted and the listed ones are then marked, so the comparison
        // below covers the whole enum.
        Map<Role, Boolean> currentRoles = new HashMap<>();
        for(Role role : Role.values()) {
            currentRoles.put(role, Boolean.FALSE);
        }

        String roles = info.getRoles();
        if (StringUtils.isNotBlank(roles)) {
            for (String role : roles.split(";")) {
                try {
                    Role r = Role.valueOf(role.toUpperCase());
                    currentRoles.put(r, Boolean.TRUE);
                } catch (Throwable t) {
                    log.log(Level.WARNING, "unsupported_role(" + role + ")", t);
                }
            }
        }

        // E.g. the list 'EDITOR' for a user holding only ADMIN gives ADMIN has=true and
        // wants=false, a mismatch, so the result is true.
        for(Map.Entry<Role, Boolean> entry : currentRoles.entrySet()) {
            Role role = entry.getKey();
            boolean wants = entry.getValue();
            boolean has = Role.hasRole(user.getRole(), role);
            if (has != wants) {
                return true;
            }
        }

        return false;
    }
}
