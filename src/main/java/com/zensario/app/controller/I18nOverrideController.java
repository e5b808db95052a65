/*
 * Manages stored translation overrides under the /override_i18n path for administrators. Each
 * change is saved, applied to the in-memory bundles through I18n, then announced with an
 * I18N_REFRESH cluster event so other nodes refresh; removal reverts the entry instead of applying
 * it.
 */
package com.zensario.app.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ParamName;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.i18n.I18nModel;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.system.ClusterBroadcaster;

import java.util.List;
import java.util.Locale;

@ParamName(name = "/override_i18n")
public class I18nOverrideController extends BaseController {

	@AccessControl2(roles = Role.ADMIN)
	public ViewResult load() {
		return new ViewResult("I18n", list());
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonArray list() {
		return ModelQueries.toJsonArray(I18nModel.class, OrderBy.asc("R_KEY"), JsonMode.SIMPLE);
	}

	@AccessControl2(roles = Role.ADMIN)
	@Transactional
	public void add(JsonObject json) {
		final String key = json.getString("key");
		final String value = json.getString("value");
		final String locale = json.getString("locale");
		// A key and locale pair identifies an override: when a match exists only its value is
		// replaced, using the first match if there are several; otherwise a new override is built.
		List<I18nModel> items = ModelQueries.findAll(I18nModel.class,
				Condition.ofPairs("R_KEY", key, "R_LOCALE", locale));
		I18nModel item;
		if (items.isEmpty()) {
			item = new I18nModel();
			item.setKey(key);
			item.setValue(value);
			item.setLocale(new Locale(locale));
		} else {
			item = items.get(0);
			item.setValue(value);
		}
		item.save();
		I18n.applyModel(item);
		ClusterBroadcaster.INSTANCE.broadcast(EventType.I18N_REFRESH);
	}

	@AccessControl2(roles = Role.ADMIN)
	@Transactional
	public void update(I18nModel model, JsonObject json) {
		// Only the first field found in the order key, value, locale is applied, so a body
		// carrying both key and value changes just the key.
		if (json.hasKey("key")) {
			model.setKey(json.getString("key"));
		} else if (json.hasKey("value")) {
			model.setValue(json.getString("value"));
		} else if (json.hasKey("locale")) {
			model.setLocale(json.getLocale("locale"));
		}
		model.save();
		I18n.applyModel(model);

		ClusterBroadcaster.INSTANCE.broadcast(EventType.I18N_REFRESH);
	}

	@AccessControl2(roles = Role.ADMIN)
	@Transactional
	public void remove(I18nModel model) {
		// The row is deleted before revertModel restores the bundle entry, all inside one
		// transaction.
		model.delete();
		I18n.revertModel(model);
		ClusterBroadcaster.INSTANCE.broadcast(EventType.I18N_REFRESH);
	}

}
