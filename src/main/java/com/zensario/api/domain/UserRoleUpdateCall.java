/*
 * Replaces a user's roles with the list in the request. All role names are parsed first, and every
 * bad name is reported before anything changes. Then the role value is reset, the new roles are
 * added, and the license is checked against the result. The user is saved only if that check
 * passes.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.LicenseChecker;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.json.JsonArray;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * API - Update user roles
 */
public class UserRoleUpdateCall extends ApiRequestHandler {

    private static final Logger logger = Logger.getLogger(UserRoleUpdateCall.class.getName());

    @Override
    public void execute() {
        checkParameter("userId", true, 30);
        if (hasErrors()) {
            return;
        }
        User user;
        if ((user = Users.findByUserid(getParameter("userId"))) == null) {
            addError(ErrorType.USER_NOT_EXIST);
            return;
        }

        // roles
        List<Role> roles = new ArrayList<>();
        JsonArray rolesJson;
        if ((rolesJson = getArrayParameter("roles")) != null) {
            rolesJson.forEachString(roleName -> {
                try {
                    roles.add(Role.valueOf(roleName));
                } catch (Exception e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                    addErrorMessage(ErrorType.INVALID_PARAMETER, "role:" + roleName);
                }
            });
        }

        if (hasErrors()) {
            return;
        }

        // The role value is reset to 0 before adding, so the stored roles come only from this
        // request. An absent or empty "roles" array leaves the user with none.
        user.setRole(Long.valueOf(0));
        roles.forEach(user::addRoles);

        // check license
        LicenseChecker checker = new LicenseChecker();
        // When the license check fails, the changed roles stay in memory only, because save is
        // never reached.
        if (!checker.hasValidBookLicense(user)) {
            addError(ErrorType.USER_LICENSE_EXCEEDED);
            return;
        }

        user.save();
    }
}
