/*
 * Stores named parameters and renders text by replacing ${name} placeholders with their values.
 * Case wrappers come from TextReplaceMode, and a backslash before ${ keeps the placeholder as
 * literal text. Before the scan, percent-encoded forms such as $%7Bname%7D are replaced outright.
 * When a Korean particle follows a placeholder, it is rewritten to suit the value's pronunciation.
 */
package com.zensario.base.tool.text;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;

public final class TextReplacer {
	/**
	 * Keys are unique, so adding an existing key replaces its value; iteration order is
	 * unspecified.
	 */
	private final Map<String, ParameterValue> parameters = new HashMap<>();

	public TextReplacer() {
	}

	public final int size() {
		return this.parameters.size();
	}

	public final void addParameter(String key, String value) {
		addParameter(key, value, false);
	}

	public final void addParameter(String key, String value, boolean plain) {
		this.parameters.put(key, new ParameterValue(value, plain));
	}

	public final Set<String> getParameterNames() {
		// HashMap.keySet is a live view of the map, not a copy.
		return this.parameters.keySet();
	}

	public final void loadParameters(String text) {
		if (StringUtils.isBlank(text)) {
			return;
		}
		// Each line splits at its first '=', so "a = b=c" gives key "a" and value "b=c"; a line
		// with no '=', or with '=' first, is skipped.
		String[] lines = text.split("\n");
		int index;
		for (String line : lines) {
			index = line.indexOf("=");
			if (index > 0) {
				addParameter(line.substring(0, index).trim(), line.substring(index + 1).trim(), false);
			}
		}
	}

	public final String renderOrDefault(String text, String defaultValue) {
		String renderedText = render(text);
		// A blank result, or null when nothing was replaced, falls back to defaultValue.
		if (StringUtils.isBlank(renderedText)) {
			return defaultValue;
		} else {
			return renderedText;
		}
	}

	/**
	 * Replaces ${name} placeholders; returns null when nothing was replaced.
	 */
	public final String render(String text) {
		if (StringUtils.isBlank(text) || this.parameters.isEmpty()) {
			return null;
		}
		String original = text;
		// Values inserted here are then scanned for ${ like the rest of the text.
		text = replaceEncodedPlaceholders(text);
		int startIndex;
		int endIndex;
		startIndex = text.indexOf("${");
		if (startIndex == -1) {
			// With no ${ left, the text is returned only if the encoded pass changed it.
			if (original.equals(text)) {
				return null;
			} else {
				return text;
			}
		}
		endIndex = text.indexOf("}", startIndex);
		if (endIndex == -1) {
			// A ${ with no later } makes the whole render return null.
			return null;
		}
		final int length = text.length();
		StringBuilder sb = new StringBuilder();
		int index = 0;
		boolean breakWhile = false;
		do {
			// "\${a}" drops the backslash and copies "${a}" literally.
			if (startIndex - 1 >= 0 && text.charAt(startIndex - 1) == '\\') {
				sb.append(text, index, startIndex - 1);
				sb.append(text, startIndex, endIndex + 1);
			} else {
				sb.append(text, index, startIndex);
				String name = text.substring(startIndex + 2, endIndex);
				TextReplaceMode mode = TextReplaceMode.getMode(name);
				// For "uppercase(a)", the mode is UPPER_CASE and the lookup key is "a".
				name = mode.getName(name);

				ParameterValue parameter = this.parameters.get(name);
				String value = mode.getValue(parameter);
				if (value != null) {
					sb.append(value);
					if (endIndex + 1 < length) {
						char c = text.charAt(endIndex + 1);
						// With pronunciation "3", text "${n}는" gives "3은"; endIndex++ skips the
						// original particle.
						if (parameter.isKoreanPostpositionalWord(c)) {
							sb.append(parameter.getKoreanPostpositionalWord(c));
							endIndex++;
						}
					}
				} else {
					// An unknown key, or one with a null value, is written back using the stripped
					// name, so "${lowercase(x)}" becomes "${x}".
					sb.append("${").append(name).append("}");
				}
			}
			index = endIndex + 1;
			// When index equals length, the placeholder ended the text and nothing remains to
			// copy.
			if (index != length) {
				startIndex = text.indexOf("${", endIndex);
				if (startIndex == -1) {
					sb.append(text.substring(index));
					breakWhile = true;
				} else {
					// A later ${ with no closing } ends the loop, and the rest is copied
					// unchanged.
					endIndex = text.indexOf("}", startIndex);
					if (endIndex == -1) {
						sb.append(text.substring(index));
						breakWhile = true;
					}
				}
			} else {
				breakWhile = true;
			}
		} while (breakWhile == false);

		return sb.toString();
	}

	private String replaceEncodedPlaceholders(String text) {
		String result = text;

		for (String key : this.parameters.keySet()) {
			ParameterValue parameterValue = this.parameters.get(key);
			String value = parameterValue.getValue();
			if (value != null) {
				// Only all-upper or all-lower hex forms match; mixed forms such as $%7Bx%7d are
				// left alone.
				result = result.replace("$%7B" + key + "%7D", value);
				result = result.replace("$%7b" + key + "%7d", value);
			}
		}
		return result;
	}

	/**
	 * Holds the displayed value and a pronunciation, and the particle choice is based only on the
	 * pronunciation.
	 */
	public static class ParameterValue {
		private String value;
		private String pronunciation;

		public ParameterValue(String rawValue) {
			this(rawValue, false);
		}

		ParameterValue(String rawValue, boolean plain) {
			bind(rawValue, plain);
		}

		// "value[pronunciation]" keeps the bracketed part as the pronunciation
		private void bind(String rawValue, boolean plain) {
			if (rawValue == null) {
				return;
			}
			int index = rawValue.indexOf("[");
			// A plain value, or one without '[', uses the whole raw text for both fields.
			if (index == -1 || plain) {
				pronunciation = rawValue;
				value = rawValue;
				return;
			}
			int endIndex = rawValue.indexOf("]", index);
			if (endIndex == -1) {
				pronunciation = rawValue;
				value = rawValue;
				return;
			} else {
				// For "v2[x]y", the value is "v2", the pronunciation is "x", and "y" is dropped.
				value = rawValue.substring(0, index);
				pronunciation = rawValue.substring(index + 1, endIndex);
			}
		}

		String getValue() {
			return value;
		}

		public String getChar(char koreanPostpositionChar) {
			// Characters that are not particles are returned unchanged.
			if (isKoreanPostpositionalWord(koreanPostpositionChar)) {
				return getKoreanPostpositionalWord(koreanPostpositionChar);
			} else {
				return Character.toString(koreanPostpositionChar);
			}
		}

		public boolean hasFinalConsonant() {
			if (pronunciation == null || pronunciation.isEmpty()) {
				return false;
			}
			// Only the last character of the pronunciation decides the result.
			char lastChar = pronunciation.charAt(pronunciation.length() - 1);
			if (CharUtils.isAsciiNumeric(lastChar)) {
				// Digits use a fixed table, so '2' gives false and '3' gives true.
				switch (lastChar) {
				case '0': // zero
					return true;
				case '1': // one
					return true;
				case '2': // two
					return false;
				case '3': // three
					return true;
				case '4': // four
					return false;
				case '5': // five
					return false;
				case '6': // six
					return true;
				case '7': // seven
					return true;
				case '8': // eight
					return true;
				case '9': // nine
					return false;
				default:
					return false;
				}
			} else {
				// Non-Hangul characters get index 1 and so count as having a final consonant.
				int index = getHangulFinalConsonantIndex(lastChar);
				if (index > 0) {
					return true;
				} else {
					return false;
				}
			}
		}

		private boolean endsWithRieul() {
			if (pronunciation == null || pronunciation.isEmpty()) {
				return false;
			}
			char lastChar = pronunciation.charAt(pronunciation.length() - 1);
			// Among digits, only '1', '7' and '8' give true here.
			if (CharUtils.isAsciiNumeric(lastChar)) {
				switch (lastChar) {
				case '0': // zero
					return false;
				case '1': // one
					return true;
				case '2': // two
					return false;
				case '3': // three
					return false;
				case '4': // four
					return false;
				case '5': // five
					return false;
				case '6': // six
					return false;
				case '7': // seven
					return true;
				case '8': // eight
					return true;
				case '9': // nine
					return false;
				default:
					return false;
				}
			} else {
				int index = getHangulFinalConsonantIndex(lastChar);
				// A non-Hangul character gets index 1, not 8, so it never counts as ending in
				// rieul.
				if (index == 8) {
					return true;
				} else {
					return false;
				}
			}
		}

		// non-Hangul characters are treated as having a final consonant
		private int getHangulFinalConsonantIndex(char c) {
			if (c < '가' || c > '힣') {
				return 1;
			}
			// Unicode lays out Hangul syllables so that the offset mod 28 is the final-consonant
			// index, with 0 meaning none: '가' gives 0 and '각' gives 1.
			int $index = c - (int) '가';
			return $index % 28;
		}

		public boolean isKoreanPostpositionalWord(char c) {
			if (c == '이' || c == '가' || c == '은' || c == '는' || c == '을' || c == '를' || c == '와' || c == '과' || c == '로') {
				return true;
			} else {
				return false;
			}
		}

		public String getKoreanPostpositionalWord(char c) {
			if (c == '이' || c == '가') {
				// Each particle pair maps to one form, whichever member appears, so "${n}가" and
				// "${n}이" render alike.
				return hasFinalConsonant() ? "이" : "가";
			} else if (c == '은' || c == '는') {
				return hasFinalConsonant() ? "은" : "는";
			} else if (c == '을' || c == '를') {
				return hasFinalConsonant() ? "을" : "를";
			} else if (c == '와' || c == '과') {
				// The order is reversed here, so "과" follows a final consonant.
				return hasFinalConsonant() ? "과" : "와";
			} else if (c == '로') {
				if (hasFinalConsonant()) {
					// Pronunciation "1" gives "로" because it ends in rieul, while "3" gives "으로".
					return endsWithRieul() ? "로" : "으로";
				} else {
					return "로";
				}
			} else {
				return Character.toString(c);
			}
		}
	}
}
