/*
 * Returns one user, looked up by userId and serialized in API JSON mode under "user". A blank id
 * gives REQUIRED_PARAMETER_MISSING, and an unknown id gives USER_NOT_EXIST.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.Users;
import com.zensario.json.JsonMode;
import com.zensario.model.Model;

import org.apache.commons.lang3.StringUtils;

/**
 * API - Get an user
 */
public class UserGetCall extends ApiRequestHandler {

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
        putValue("user", user.toJson(JsonMode.API));
    }
}
