/*
 * Admin-only page and action for user encryption. load reports whether encryption is enabled, the
 * active key id, and the id, userid and name of every user, with no filter, for the UserEncryption
 * view. migrate submits a UserEncryptionWork to WorkManager and returns its submit result.
 */
package com.zensario.migration.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.security.EncryptionKeys;
import com.zensario.base.tool.security.EncryptionSettings;
import com.zensario.json.JsonObject;
import com.zensario.migration.UserEncryptionWork;
import com.zensario.model.ModelQueries;
import com.zensario.work.WorkManager;

/**
 * Controller for user encryption management (system admin only).
 */
public class UserEncryptionController extends BaseController {

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult load() {
        JsonObject data = new JsonObject();
        data.putBoolean("enabled", EncryptionSettings.isEnabled());
        data.putString("activeKeyId", EncryptionKeys.getActiveKeyId());
        data.putArray("users", a -> {
            for (User user : ModelQueries.findAll(User.class)) {
                a.addObject(o -> {
                    o.putString("id", user.getId());
                    o.putString("userid", user.getUserid());
                    o.putString("name", user.getName());
                });
            }
        });
        return new ViewResult("UserEncryption", data);
    }

    @AccessControl2(roles = Role.ADMIN)
    public JsonObject migrate() {
        return WorkManager.instance.submit(new UserEncryptionWork());
    }
}
