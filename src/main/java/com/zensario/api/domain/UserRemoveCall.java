/*
 * Deletes a user found by userId, refusing a blank id, an unknown user and the user who is making
 * the call.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.Users;
import com.zensario.model.Model;

import org.apache.commons.lang3.StringUtils;

/**
 * API - Remove an user
 */
public class UserRemoveCall extends ApiRequestHandler {

    @Override
    public void execute() {
        String userId;
        if (StringUtils.isBlank(userId = getParameter("userId"))) {
            addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "userId");
            return;
        }

        Model user;
        if ((user = Users.findByUserid(userId)) == null) {
            addError(ErrorType.USER_NOT_EXIST);
            return;
        }
        // not allow remove caller
        if (user.getId().equals(api.getCaller())) {
            addError(ErrorType.CALLER_REMOVE_NOT_ALLOWED);
            return;
        }

        user.delete();
    }
}
