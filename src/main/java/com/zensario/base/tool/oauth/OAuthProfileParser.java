/*
 * Turns a profile JSON object into an OAuthUserInfo, reading id, email, name, locale and roles as
 * strings. A string groups value goes through setGroups. Array items may be strings, which become
 * groups whose id and name are both that string, or objects with id and name. Null items, blank
 * ids and other item types are skipped.
 */
package com.zensario.base.tool.oauth;

import com.zensario.base.domain.Group;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.json.JsonValue;

import org.apache.commons.lang3.StringUtils;

final class OAuthProfileParser {
    final OAuthUserInfo parse(String profile) {
        // The cast requires a top-level JSON object; any other value throws ClassCastException,
        // which fetchUserInfo wraps in a RuntimeException.
        JsonObject object = (JsonObject) new JsonParser(profile).parseValue();
        OAuthUserInfo user = new OAuthUserInfo();
        user.setId(object.getString("id"));
        user.setEmail(object.getString("email"));
        user.setName(object.getString("name"));
        // setLocale keeps only "ko" and "en"; other codes leave the locale unset.
        user.setLocale(object.getString("locale"));
        user.setRoles(object.getString("roles"));
        JsonValue value = object.getValue("groups");
        if (value != null) {
            if (value.isString()) {
                user.setGroups(value.toString());
            } else if (value instanceof JsonArray) {
                for (JsonValue item : ((JsonArray) value).getItems()) {
                    if (item == null) {
                        continue;
                    }
                    if (item.isString()) {
                        Group group = null;
                        final String id = item.toString();
                        // A blank string item produces no group rather than one with an empty id.
                        if (StringUtils.isBlank(id)) {
                            group = null;
                        } else {
                            group = new Group();
                            group.setGroupid(id);
                            group.setName(id);
                        }
                        if (group != null) {
                            user.addGroup(group);
                        }
                    } else if (item instanceof JsonObject) {
                        JsonObject _val = (JsonObject) item;
                        Group group = null;
                        // A blank name falls back to the id: {"id":"dev","name":""} gives group
                        // dev named dev, while {"name":"x"} with no id is dropped.
                        final String id = _val.getString("id");
                        String name = _val.getString("name");
                        if (StringUtils.isBlank(id)) {
                            group = null;
                        } else {
                            if (StringUtils.isBlank(name)) {
                                name = id;
                            }
                            group = new Group();
                            group.setGroupid(id);
                            group.setName(name);
                        }
                        if (group != null) {
                            user.addGroup(group);
                        }
                    }
                }
            }
        }
        return user;
    }
}
