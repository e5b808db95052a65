/*
 * Shows and saves keyword groups for editors. create and update both render the "KeywordGroupForm"
 * view, filled only when a group is given. save creates or loads a group depending on the
 * submitted id, copies the form fields into it and persists it. remove deletes the group.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.KeywordGroup;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

import org.apache.commons.lang3.StringUtils;

public class KeywordGroupController extends BaseController {

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult create() {
        // Passing null leaves "group" out of the view data, so the form opens empty.
        return update(null);
    }

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult update(KeywordGroup group) {
        JsonObject data = new JsonObject();
        if (group != null) {
            data.putValue("group", group.toJson(JsonMode.FORM));
        }

        return new ViewResult("KeywordGroupForm", data);
    }

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public JsonObject save(JsonObject option) {
        KeywordGroup group;

        String id = option.getString("id");
        // A null, empty or whitespace-only id means a new group; any other id loads the existing
        // group.
        if (StringUtils.isBlank(id)) {
            group = new KeywordGroup();
        } else {
            group = ModelQueries.getById(KeywordGroup.class, id);
        }

        group.setName(option.getString("name"));
        group.setLocale(option.getLocale("locale"));
        group.setDescription(option.getString("description"));
        // Target and document settings are read from the whole option object, not from a single
        // key.
        group.setTargetAndDocuments(option);

        group.save();

        // The saved group is returned as simple JSON, so the caller gets any values set during
        // save.
        return group.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(method = HttpMethod.POST, roles = Role.EDITOR)
    @Transactional
    public void remove(KeywordGroup group) {
        group.delete();
    }
}
