/*
 * Admin endpoints for managing Api records. load lists all apis sorted by name. view shows one
 * api. create and update build the same form data: the api, the supported api types and all admin
 * users as possible callers. save, remove and setAttribute change records within a transaction.
 * setAttribute adds a value to, or removes one from, a JSON array attribute on the api.
 */
package com.zensario.api.controller;

import com.zensario.api.domain.Api;
import com.zensario.api.domain.ApiType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import org.apache.commons.lang3.StringUtils;

public class ApiManagerController extends BaseController {

	@AccessControl2(roles={Role.ADMIN})
	public ViewResult load() {
	    // Lists all apis in ascending R_NAME order.
	    return new ViewResult("Apis", ModelQueries.toJsonArray(Api.class, OrderBy.asc("R_NAME")));
	}

	@AccessControl2(roles={Role.ADMIN})
	public ViewResult view(final Api api) {
		final JsonObject keys = new JsonObject();
		keys.putValue("api", api.toJson(JsonMode.VIEW));
		return new ViewResult("ApiManager", keys);
	}

	@AccessControl2(roles={Role.ADMIN})
    public ViewResult create() {
        // Reuses the update form with no api, so the form data holds only the types and admins.
        return update(null);
    }

	@AccessControl2(roles={Role.ADMIN})
    public ViewResult update(final Api api) {
	    final JsonObject keys = new JsonObject();
        if (api != null) {
            keys.putValue("api", api.toJson(JsonMode.SIMPLE));
        }
        keys.putArray("types", values -> {
        	for (ApiType item: ApiType.values()) {
        		// Only supported types are offered, and only admins are listed, matching the admin
        		// check that call applies to an api's caller.
        		if (item.supported()) {
        			values.addValue(item.toJson());
        		}
        	}
        });
		keys.putArray("admins", values -> {
			for (final User item: Users.getAllUsers()) {
				if (item.isAdmin()) {
					values.addValue(item.toJson(JsonMode.SIMPLE));
				}
			}
		});
        return new ViewResult("ApiManagerForm", keys);
	}

	@AccessControl2(roles={Role.ADMIN})
	@Transactional
	public JsonObject save(final JsonObject json) {
		Api api;
		final String id = json.getString("id");
		// A blank id creates a new api; any other id loads the existing record.
		if (StringUtils.isBlank(id)) {
			api = new Api();
		} else {
			api = Api.findById(id);
		}
		api.setName(json.getString("name"));
		// The type is set only before the first save, so edits to a persisted api keep its
		// original type.
		if (!api.isPersistent()) {
			api.setType(ApiType.valueOf(json.getString("type")));
		}
		api.setCaller(json.getString("caller"));
		api.setDescription(json.getString("description"));
		api.save();
		return api.toJson(JsonMode.SIMPLE);
	}

	@AccessControl2(roles={Role.ADMIN})
	@Transactional
	public void remove(final Api api) {
		api.delete();
	}

	@AccessControl2(roles={Role.ADMIN})
	@Transactional
	public void setAttribute(final Api api, 
			final String name, final String value, final boolean add) {
		if (add) {
			api.addUniqueJsonValue(name, value);
		} else {
			// keep every entry of the attribute's array except the given value
			final JsonObject json = api.getJson();
			final JsonArray values = json.getArray(name);
			// An absent attribute is left unchanged, though save still runs. Every entry whose
			// string form equals the value is dropped, including duplicates.
			if (values != null) {
				final JsonArray remaining = new JsonArray();
				for (JsonValue item: values.getItems()) {
					if (!value.equals(item.toString())) {
						remaining.addValue(item);
					}
				}
				json.putValue(name, remaining);
			}
		}
		api.save();
	}
}
