/*
 * Read-only view over a JSON request with "text", "source" and "target" keys that gives
 * translators language codes and the service Locales. Codes are cut at the first underscore except
 * for Chinese, where the region is kept after a hyphen. For example, "en_US" becomes "en", and
 * "zh_TW" becomes "zh-TW", which toLocale turns into Locale("zh", "TW").
 */
package com.zensario.translate.domain;

import com.zensario.json.JsonObject;

import java.util.Locale;

public final class TranslationRequest {

	private final JsonObject json;

	public TranslationRequest(JsonObject json) {
		this.json = json;
	}

	final String getText() {
		return json.getString("text");
	}

	final String getSourceLang() {
		return normalizeLang(json.getString("source"));
	}

	final Locale getSourceLocale() {
		return toLocale(getSourceLang());
	}

	final String getTargetLang() {
		return normalizeLang(json.getString("target"));
	}

	final Locale getTargetLocale() {
		return toLocale(getTargetLang());
	}

	private static String normalizeLang(String lang) {
		String code = lang;
		int pos = lang.indexOf("_");
		if (pos != -1) {
			code = lang.substring(0, pos);
			if (code.startsWith("zh")) {
				return lang.replace('_', '-');
			}
		}
		return code;
	}

	private static Locale toLocale(String lang) {
		int pos = lang.indexOf("-");
		return pos == -1 ? new Locale(lang) : new Locale(lang.substring(0, pos), lang.substring(pos + 1));
	}
}
