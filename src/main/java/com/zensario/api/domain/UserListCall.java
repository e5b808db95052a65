/*
 * Returns every user, sorted by name in ascending order, each in SIMPLE JSON form, as an array
 * under "users". No filter or paging is applied, so the response grows with the user table.
 */
package com.zensario.api.domain;

import com.zensario.base.domain.User;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

/**
 * API - List all users
 */
public class UserListCall extends ApiRequestHandler {

    @Override
    public void execute() {
        JsonArray users = new JsonArray();
        ModelQueries.findAll(User.class, OrderBy.asc("R_NAME"))
                .forEach(u -> {
                    users.addValue(u.toJson(JsonMode.SIMPLE));
                });
        putValue("users", users);
    }
}
