/*
 * Editor-only endpoints for user style types: listing them with the base element types a new one
 * can use, and creating, renaming, deleting and reordering them. Every method that writes calls
 * UserStyleTypes.load(true) after its change, so the shared registry picks up the new rows.
 * Removal also strips matching styles from every theme.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.UserStyleType;
import com.zensario.theme.UserStyleTypes;
import com.zensario.util.AppUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class UserStyleTypeController extends BaseController {
	
	@AccessControl2(roles = Role.EDITOR)
	public ViewResult load() {
		JsonObject root = new JsonObject();
		
		// Only these six style types are offered as bases for a new user style type, and in this
		// order.
		root.putArray("elementTypes", add -> {
			for (StyleType type : new StyleType[] {
					StyleType.NORMAL, StyleType.CODE, StyleType.DEFINITION_LIST,
					StyleType.ADMONITION, StyleType.TABLE, StyleType.CHARACTER}) {				
				add.addValue(type.toJson(JsonMode.SIMPLE));
			}
		});
		root.putValue("types", ModelQueries.toJsonArray(UserStyleType.class, JsonMode.PAGE));

		return new ViewResult("UserStyleType", root);
	}

	@Transactional
	@AccessControl2(roles = Role.EDITOR)
	public JsonObject create(JsonObject body) {
		String key = body.getString("key");
		// The key is checked before anything is built, so an invalid key fails with INVALID_KEY
		// before the database is touched.
		if (!AppUtils.isValidIdentifier(key)) {
			throw ErrorType.INVALID_KEY.newException();
		}

		UserStyleType style = UserStyleType.create(key, body.getString("name"), StyleType.valueOf(body.getString("type")));
		// Uniqueness is checked against the key of the built object before insert, so a duplicate
		// raises IS_NOT_UNIQUE_KEY and nothing is stored.
		if (UserStyleType.findByKey(style.getKey()) != null) {
			throw ErrorType.IS_NOT_UNIQUE_KEY.newException();
		}
		style.insert();
		
		UserStyleTypes.load(true);
		return style.toJson(JsonMode.PAGE);
	}

	@Transactional
	@AccessControl2(roles = Role.EDITOR, method = HttpMethod.POST)
	public void remove(UserStyleType type) {
		// The key is read before delete and used as a prefix, so theme styles whose names begin
		// with it are removed. Only themes that report a change are saved.
		String prefix = type.getKey();
	
		type.delete();
		UserStyleTypes.load(true);
		
		for (Theme theme: ModelQueries.findAll(Theme.class)) {
			if (theme.removeStylesWithPrefix(prefix)) {
				theme.save();
			}
		}
	}

	@Transactional
	@AccessControl2(roles = Role.EDITOR, method = HttpMethod.POST)
	public void changeName(UserStyleType type, JsonObject body) {
		type.setName(body.getString("name"));
		type.save();
		
		UserStyleTypes.load(true);
		print(type.getDisplayName());
	}

	@Transactional
	@AccessControl2(roles = Role.EDITOR)
	public void sort(JsonArray array) {
		final AtomicInteger order = new AtomicInteger();
		// Ids are numbered from 1 in array order, so ["x","y","z"] gives R_SORT 1, 2 and 3.
		array.forEachString(id -> {
			UserStyleType role = ModelQueries.getById(UserStyleType.class, id);
			role.setAttribute("R_SORT", order.incrementAndGet());
			role.save();
		});
		UserStyleTypes.load(true);
	}
	
}
