/*
 * Creates an active user from API parameters. Length limits, user id format and availability, the
 * optional password policy, role names and group ids all record errors before the first stop. The
 * locale is checked while the User is filled, with a second stop after that. A license check on
 * the finished user comes last, then the user is created with the password and groups, the group
 * cache is cleared and a GROUP_CHANGE event is broadcast to the cluster.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.GroupService;
import com.zensario.base.domain.LicenseChecker;
import com.zensario.base.domain.PasswordPolicy;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.domain.UserCreator;
import com.zensario.base.domain.UserType;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.EventType;
import com.zensario.json.JsonArray;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * API - Create new user
 */
public class UserCreateCall extends ApiRequestHandler {

    private static final Logger logger = Logger.getLogger(UserCreateCall.class.getName());

    @Override
    public void execute() {
        checkParameter("userId", true, 30);
        checkParameter("name", true, 100);
        checkParameter("email", true, 320);
        checkParameter("locale", false, 100);
        checkParameter("timeZone", false, 100);

        String userId;
        // Both id checks run, so one userId can report an invalid format and a conflict together.
        if ((userId = getParameter("userId")) != null) {
            if (!AppUtils.isValidName(userId)) {
                addErrorMessage(ErrorType.INVALID_USER_ID, "userId");
            }
            if (!Users.isUserIdAvailable(userId)) {
                addError(ErrorType.USER_ID_CONFLICT);
            }
        }
        String password;
        // A blank password skips the policy check; otherwise validate must return exactly "ok",
        // compared case-sensitively.
        if (StringUtils.isNotBlank(password = getParameter("password"))) {
            if (!Strings.CS.equals(new PasswordPolicy().validate(password), "ok")) {
                addError(ErrorType.INVALID_PARAMETER);
            }
        }
        // roles
        List<Role> rolesParsed = new ArrayList<>();
        JsonArray roles;
        if ((roles = getArrayParameter("roles")) != null) {
            // Role.valueOf throws for a name that is not a Role constant; each bad name is logged
            // and reported on its own, and valid names are still collected.
            roles.forEachString(roleName -> {
                try {
                    rolesParsed.add(Role.valueOf(roleName));
                } catch (Exception e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                    addErrorMessage(ErrorType.INVALID_PARAMETER, "role:" + roleName);
                }
            });
        }
        // groups
        Map<String, Group> groupMap = new HashMap<>();
        JsonArray groupIds;
        if ((groupIds = getArrayParameter("groups")) != null) {
            groupIds.forEachString(groupId -> {
                // The map removes duplicates: an id repeated in the request is looked up once and
                // added once, and an unknown id records GROUP_NOT_EXIST.
                if (!groupMap.containsKey(groupId)) {
                    Group group;
                    if ((group = GroupService.findFirstGroupByGroupId(groupId)) != null) {
                        groupMap.put(groupId, group);
                    } else {
                        addErrorMessage(ErrorType.GROUP_NOT_EXIST, "role:" + groupId);
                    }
                }
            });
        }
        // The group order comes from the HashMap, not from the request.
        List<Group> groups = new ArrayList<>(groupMap.values());

        if (hasErrors()) {
            return;
        }

        User user = new User();
        // type
        user.setType(UserType.ACTIVE);
        // basic fields
        user.setUserid(userId);
        user.setName(getParameter("name"));
        user.setEmail(getParameter("email"));

        // locale
        String locale;
        // An unsupported locale records an error after the user has been partly filled; the check
        // below stops before anything is saved.
        if ((locale = getParameter("locale")) != null) {
            if (AppUtils.isSupportedLanguage(locale)) {
                user.setLocale(new Locale(locale));
            } else {
                addError(ErrorType.UNSUPPORTED_LOCALE);
            }
        }

        // time zone
        String timeZone;
        if (StringUtils.isNotBlank(timeZone = getParameter("timeZone"))) {
            // TimeZone.getTimeZone gives GMT for an id it does not recognise instead of failing,
            // so a misspelled zone is stored as GMT.
            user.setTimeZone(TimeZone.getTimeZone(timeZone));
        }

        if (!rolesParsed.isEmpty()) {
            rolesParsed.forEach(user::addRoles);
        }

        if (hasErrors()) {
            return;
        }

        // check license
        LicenseChecker licenseChecker = new LicenseChecker();
        // The license is checked against the fully built user, roles included, before anything is
        // saved.
        if (!licenseChecker.hasValidBookLicense(user)) {
            addError(ErrorType.USER_LICENSE_EXCEEDED);
            return;
        }

        // The group cache is cleared and the change broadcast only after creation, so the new
        // user's group membership is picked up.
        UserCreator.INSTANCE.createUser(user, password, groups);
        GroupService.clearGroupCache();

        ClusterBroadcaster.INSTANCE.broadcast(EventType.GROUP_CHANGE);
    }
}
