/*
 * Stores a named, reusable text snippet whose content is split into one suggestion per non-blank
 * line, tagged with a locale that defaults to the request's language and serialized to JSON either
 * for a form or for display.
 */
package com.zensario.book.domain;

import com.zensario.base.RequestContext;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * 자주 사용하는 표현.  
 */
public class Phrase extends Model {

	private static final long serialVersionUID = 8662204283605036036L;
	
	private String name;

	private String content;
	
	private Locale locale;
	
	public String getName() { return name; }
	public final void setName(String name) { this.name = name; }
	public String getContent() { return content; }
	public final void setContent(String content) { this.content = content; }
	
	public List<String> getSuggestions() {
		if (content == null) return Collections.emptyList();
		List<String> suggestions = new ArrayList<>();
		
		// Splitting on runs of CR and LF handles both line-end styles; "Hi\r\n\r\nBye\n " splits
		// into "Hi", "Bye" and " ", and the whitespace-only tail is dropped.
		for (String line : content.split("[\\r\\n]+")) {
			if (StringUtils.isNotBlank(line)) {
				suggestions.add(line);
			}
		}
		return suggestions;
	}
	
	/**
	 * 지정된 locale이 없으면 현재 locale의 언어(ko, en, ja)로 설정.
	 */
	public Locale getLocale() {
		// Only ko, en and ja are mapped, and en is pinned to en_US; any other request language, or
		// no request locale, leaves the field null, so the lookup runs again on the next call.
		if (this.locale == null) {
			Locale locale = RequestContext.getLocale();
			if (locale != null) {
				switch (locale.getLanguage()) {
				case "ko": this.locale = new Locale(Locale.KOREAN.getLanguage()); break;
				case "en": this.locale = new Locale("en", "US"); break;
				case "ja": this.locale = new Locale(Locale.JAPANESE.getLanguage()); break;
				}
			}
		}
		// This is the field, since the local of the same name is scoped to the if block.
		return locale;
	}
	
	public final void setLocale(Locale locale) { this.locale = locale; }

	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject json = new JsonObject();
		json.putString("id", getId());
		json.putString("name", name);
		json.putString("content", content);
		// FORM output keeps the locale value for editing; the other modes show its display name
		// plus create and update times in milliseconds.
		if (mode == JsonMode.FORM) {
			json.putLocale("locale", locale);
		} else {
			json.putString("locale", AppUtils.getLocaleDisplayName(locale));
			json.putLong("createTime", getCreateTimeInMillis());
			json.putLong("updateTime", getUpdateTimeInMillis());
		}
		return json;
	}
}
