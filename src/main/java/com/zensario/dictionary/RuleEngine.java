/*
 * Loads rule.json from beside this class into a map keyed by each object's ruleName. applyRule
 * then rewrites a word into a form ending in 다, using the endings listed under the rule named "활용
 * 어미".
 */
package com.zensario.dictionary;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.json.JsonValue;

import java.util.HashMap;
import java.util.Map;

public class RuleEngine {
	
	/**
	 * A later rule with the same ruleName replaces an earlier one.
	 */
	private final Map<String, JsonObject> rulesByName = new HashMap<>();
	
	public RuleEngine() {
		final JsonArray array = new JsonParser(RuleEngine.class.getResourceAsStream("rule.json")).parseArray();
		array.forEachObject(object -> {
			rulesByName.put(object.getString("ruleName"), object);
		});
	}
	
	public final String applyRule(String text) {
		String result = null;
		// The "활용 어미" rule must exist; without it, get returns null and getArray throws.
		final JsonArray items = rulesByName.get("활용 어미").getArray("items");
		if (items == null) {
			return result;
		}
		for (JsonValue item : items.getItems()) {
			final JsonObject object = (JsonObject) item;
			final String ending = object.getRequiredString("name");
			if (ending.startsWith("-")) {
				final String suffix = ending.substring(1);
				// A name written "-X-" cuts the text at the first X anywhere, so "-겠-" turns
				// "먹겠습니다" into "먹다". A plain "-X" must be a suffix. The first matching item in
				// array order wins.
				if (suffix.endsWith("-")) {
					final String prefix = suffix.substring(0, suffix.length() - 1);
					int idx = text.indexOf(prefix);
					if (idx == -1) {
						continue;
					}
					result = text.substring(0, idx) + "다";
					break;
				} else if (text.endsWith(suffix)) {
					result = text.substring(0, text.length() - suffix.length()) + "다";
					break;
				}
			}
		}
		// A ㅆ final on the syllable before 다 is dropped, so "했다" becomes "하다".
		if (result != null && result.length() > 1 && result.endsWith("다")) {
			final char ch = result.charAt(result.length() - 2);
			final String finalConsonant = HangulJamo.getFinalConsonant(ch);
			if ("ㅆ".equals(finalConsonant)) {
				final char newChar = HangulJamo.removeFinalConsonant(ch);
				result = result.substring(0, result.length() - 2) + newChar +"다";
			}
		}
		return result;
	}

}
