package com.zensario.css.tailwindcss;

import java.util.HashMap;
import java.util.Map;

/**
 * CSS 규칙을 빌드하는 유틸리티 클래스 <br>
 * Tailwind CSS 스타일 네이밍을 처리합니다:
 * <ul>
 *   <li>모디파이어(예: <code>hover:</code>, <code>focus:</code>, <code>active:</code>, <code>dark:</code>)는 접두사로 사용</li>
 *   <li>그룹 네이밍에서는 <code>group-</code> 접두사를 사용 (예: <code>group-hover:</code>)</li>
 *   <li>반응형 접두사(예: <code>md:</code>)는 <code>@media</code> 규칙으로 감쌈</li>
 * </ul>
 */
final class CssRuleBuilder {

	/** 브레이크포인트 매핑 */
	private static final Map<String, String> breakpoints = new HashMap<>();

	static {
		breakpoints.put("sm", "640px");
		breakpoints.put("md", "768px");
		breakpoints.put("lg", "1024px");
		breakpoints.put("xl", "1280px");
		breakpoints.put("2xl", "1536px");
	}

	/**
	 * CSS 규칙을 빌드하는 메서드입니다. <br>
	 * Tailwind CSS 스타일 클래스명을 받아서 CSS 규칙을 생성합니다. <br>
	 * 클래스명에는 모디파이어, 반응형 등의 접두사가 포함될 수 있습니다.
	 *
	 * @param key   클래스명 (예: <code>dark:hover:bg-blue-500</code>)
	 * @param value CSS 속성 값 (예: <code>background-color: blue;</code>)
	 * @return 완성된 CSS 규칙 (예: <code>
	 *         .dark .dark\:hover\:bg-blue-500:hover { background-color: blue; }</code>)
	 */
	static String buildRule(String key, String value) {
		if (key == null || key.isEmpty())
			return "";

		// The last part is the utility; the earlier parts are modifiers and breakpoints.
		String[] parts = key.split(":");

		// Escapes every CSS special character, e.g. md:w-1/2 becomes .md\:w-1\/2.
		String selector = "." + key.replaceAll("([!\"#$%&'()*+,./:;<=>?@\\[\\]^`{|}~])", "\\\\$1");

		StringBuilder pseudoClasses = new StringBuilder(selector);
		boolean isDarkMode = false;
		boolean isGroup = false;
		String group = "";

		for (String part : parts) {
			if (part.equals("dark")) {
				isDarkMode = true;
			} else if (part.startsWith("group-")) {
				isGroup = true;
				group = ":" + part.replace("group-", "");
			} else {
				// Only hover, focus and active become pseudo-classes; other modifiers add nothing
				// to the selector.
				if (part.equals("hover") || part.equals("focus") || part.equals("active")) {
					pseudoClasses.append(":").append(part);
				}
			}
		}

		// 그룹일 경우
		if (isGroup) {
			// 그룹 클래스 추가
			pseudoClasses = new StringBuilder(".group" + group + " " + selector);
		}

		// dark 처리
		if (isDarkMode) {
			// Inserted last, so .dark also comes before a group prefix.
			pseudoClasses.insert(0, ".dark ");
		}

		// 최종 CSS 규칙 생성
		String result = pseudoClasses + " { " + value.trim() + " }";

		// 브레이크포인트 접두사가 있으면 `@media`로 감싸기
		for (int i = parts.length - 2; i >= 0; i--) {
			String prefix = parts[i];
			if (breakpoints.containsKey(prefix)) {
				result = String.format("@media (min-width: %s) { %s }", breakpoints.get(prefix), result);
			}
		}

		return result;
	}
}
