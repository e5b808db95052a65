/*
 * Gives clients translation bundles: a full key table across four languages, one language's bundle
 * as a JSON stream, and lists of supported and known languages. refresh reloads the bundles for
 * administrators, while load, getSupported and getLanguages allow anonymous access.
 */
package com.zensario.app.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonArray;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class I18nController extends BaseController {

	public JsonArray all() {
		// The key list comes from the Korean bundle only and is sorted so the output order is
		// stable; a key absent from that bundle won't appear.
		Set<String> keys = new HashSet<>();
		keys.addAll(I18n.bundleAsJson(Locale.KOREAN).getKeys());
		List<String> keyList = new ArrayList<>(keys);
		Collections.sort(keyList);
		JsonArray array = new JsonArray();
		for (final String key : keyList) {
			array.addObject(r -> {
				r.putString("key", key);
				String en = I18n.translateIn(Locale.ENGLISH, key);
				// English is included only when it differs from the key, and each other language
				// only when it differs from English, so a key translated nowhere yields an object
				// with just its key.
				if (!en.equals(key)) {
					r.putString("en", en);
				}
				String ko = I18n.translateIn(Locale.KOREAN, key);
				if (!en.equals(ko)) {
					r.putString("ko", ko);
				}
				String ja = I18n.translateIn(Locale.JAPANESE, key);
				if (!en.equals(ja)) {
					r.putString("ja", ja);
				}
				String zh = I18n.translateIn(Locale.CHINESE, key);
				if (!en.equals(zh)) {
					r.putString("zh", zh);
				}
			});
		}

		return array;
	}

	@AccessControl2(roles = Role.ADMIN)
	public void refresh() {
		I18n.reload();
	}

	@AccessControl2(allowAnonymous = true)
	public void load() {
		User u = currentUser();
		// The locale comes from the signed-in user, then the request, and falls back to Korean
		// when both give null.
		Locale locale = u != null ? u.getLocale() : RequestContext.getLocale();
		if (locale == null) {
			locale = Locale.KOREAN;
		}
		final Locale locale2 = locale;
		writeJsonStream(o -> o.writeObject(() -> I18n.bundleFor(locale2.getLanguage()).forEach((k, v) -> o.writeField(k, v))));
	}

	@AccessControl2(allowAnonymous = true)
	public JsonArray getSupported() {
		// Korean and English are always offered, while Japanese and Chinese depend on preferences;
		// a HashSet gives the returned entries no fixed order.
		Set<String> supported = new HashSet<>();
		supported.add("ko");
		supported.add("en");
		if (Preference.SUPPORT_JAPANESE.isTrue()) {
			supported.add("ja");
		}
		if (Preference.SUPPORT_CHINESE.isTrue()) {
			supported.add("zh");
		}
		JsonArray array = new JsonArray();
		supported.forEach(v -> {
			array.addObject(o -> {
				o.putString("value", v);
				o.putString("name", AppUtils.localeDisplayName(v));
			});
		});
		return array;
	}

	@AccessControl2(allowAnonymous = true)
	public JsonArray getLanguages() {
		JsonArray array = new JsonArray();
		for (Map.Entry<String, String> entry : AppUtils.getLanguageNames().entrySet()) {
			array.addObject(o -> {
				o.putString("name", AppUtils.localeDisplayName(entry.getKey()));
				o.putString("value", entry.getKey());
			});
		}
		return array;
	}

}
