package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ModelParam;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Notice;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

public class NoticeController extends BaseController {

    /**
     * Get JSON data for given notice
     * 
     * @param user   The current user
     * @param notice The Notice
     *
     * @return The JSON data for given Notice
     */
    @AccessControl2(roles = Role.WRITER)
    public JsonObject get(User user, Notice notice) {
        // Only notices visible to the current user can be read; any other notice gives a 401.
        if (!notice.isVisibleTo(currentUser())) {
            throw ErrorType.ERROR_401.newException();
        }

        return notice.toJson(JsonMode.FORM);
    }

    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public JsonObject save(User user, @ModelParam(required = true) Notice notice, JsonObject option) {
        // A missing notice creates a new one. The subject is set only on creation and never
        // changed by later saves.
        if (notice == null) {
            notice = new Notice();
            notice.setAttribute("R_SUBJECT", option.getString("subject"));
        }

        notice.setDescription(option.getString("description"));

        // Visibility is checked after the description is set but before saving, so a notice the
        // user cannot see is not saved here.
        if (!notice.isVisibleTo(user)) {
            throw ErrorType.ERROR_401.newException();
        }

        notice.save();

        return notice.toJson(JsonMode.VIEW);
    }

    /**
     * Find a notice with given id, and delete it
     *
     * @param user   The current user
     * @param notice The Notice
     */
    @AccessControl2(method = HttpMethod.POST, roles = Role.WRITER)
    @Transactional
    public void remove(User user, Notice notice) {
        // Deletion is allowed only when the notice is visible to the user; otherwise it gives a
        // 401.
        if (!notice.isVisibleTo(user)) {
            throw ErrorType.ERROR_401.newException();
        }

        notice.delete();
    }
}
