package com.zensario.dictionary;

public final class Conjugations {
	
	/**
	 * Rules from rule.json win; the suffix fallbacks below apply only when no rule matched, and
	 * their order decides ties, so "깁니다" is tested before "니다".
	 */
	public static String toDictionaryForm(String word) {
		// A new engine re-reads rule.json on every call.
		final RuleEngine ruleEngine = new RuleEngine();
		String result = ruleEngine.applyRule(word);
		if (result != null) {
			return result;
		}
		final int length = word.length();
		if (word.endsWith("기")) {
			return word.substring(0, length - 1) + "다";
		}
		if (word.endsWith("깁니다") && length > 3) {
			return word.substring(0, length - 3) + "기다";
		}
		if (word.endsWith("면")) {
			return word.substring(0, length - 1) + "다";
		}
		if (word.endsWith("되어")) {
			return word.substring(0, length - 2) + "되다";
		}
		// For "갑니다", the syllable before "니다" is '갑', whose final is ㅂ; dropping it gives "가다".
		// Any other "니다" ending returns null. A word that is exactly "니다" skips this check.
		if (word.endsWith("니다") && length > 2) {
			char ch = word.charAt(length - 3);
	 		final String finalConsonant = HangulJamo.getFinalConsonant(ch);
	 		if ("ㅂ".equals(finalConsonant)) {
	 			return word.substring(0, length - 3) + HangulJamo.removeFinalConsonant(ch) + "다";
	 		}
	 		return null;
		}
		if (word.endsWith("는")) {
			return word.substring(0, length - 1) + "다";
		}
		return null;
	}

}
