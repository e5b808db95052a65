package com.zensario.css.tailwindcss;

import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.json.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Tailwind CSS 클래스명을 기반으로 CSS 규칙을 생성하는 클래스.
 * 이 클래스는 클래스명과 해당 CSS 속성을 매칭하여 최종적으로 유효한 CSS 문자열을 반환합니다.
 * 미디어 쿼리를 포함한 CSS 규칙을 구분하여 출력합니다.
 */
public final class CssGenerator {

	/** Tailwind CSS 클래스명을 해석하는 리졸버 */
	private static final TailwindClassResolver resolver = new TailwindClassResolver();

	/**
	 * 주어진 JsonObject에서 클래스명과 속성을 사용하여 CSS 규칙을 생성합니다.
	 *
	 * @param obj 클래스명과 속성 정보를 포함하는 JsonObject
	 * @return 생성된 클래스명 기반의 CSS 규칙
	 */
	public static String ruleToCss(JsonObject obj) {
		// Output is selector{properties} with no spaces; modifiers in the class are escaped but
		// not turned into pseudo-classes or media queries.
		String clazz = obj.getString("class");
		String properties = obj.getString("properties");

		StringBuilder cssRule = new StringBuilder();

		clazz = parseSelector(clazz);

		cssRule.append(clazz).append("{").append(properties).append("}");

		return cssRule.toString();
	}

	/**
	 * 주어진 클래스명 set을 기반으로 해당 클래스에 대한 CSS 문자열을 생성합니다.
	 * 미디어 쿼리를 포함한 클래스는 별도로 그룹화하여 반환합니다.
	 *
	 * @param classSet CSS 클래스명의 집합
	 * @return 생성된 CSS 문자열
	 */
	public static String generateCss(Set<String> classSet) {
		// Returns null, not an empty string, for empty input or when nothing resolves.
		if (classSet == null || classSet.isEmpty())
			return null;

		List<JsonObject> rules;
		if ((rules = resolver.resolveClasses(classSet)).isEmpty()) {
			return null;
		}

		StringBuilder cssBuilder = new StringBuilder();
		StringBuilder mediaQueryBuilder = new StringBuilder(); // 미디어 쿼리 항목용 StringBuilder
		String clazz;
		String cssRule;

		for (JsonObject rule : rules) {
			// clazz and cssRule hold the same value; the check only skips rules without css.
			if ((clazz = ((cssRule = rule.getString("css")))) != null) {
				// 미디어 쿼리 처리
				if (clazz.startsWith("@media")) {
					mediaQueryBuilder.append(cssRule).append("\n");
				} else {
					cssBuilder.append(cssRule).append("\n");
				}
			}
		}

		// Media-query rules go after plain rules so they win at equal specificity.
		return cssBuilder + "\n" + mediaQueryBuilder;
	}

	/**
	 * HTML 문자열에서 클래스명을 추출하고 해당 CSS를 생성하여 반환합니다.
	 *
	 * @param html 입력 HTML 문자열
	 * @return 생성된 CSS 문자열
	 */
	public static String generateCssForHtml(String html) {
		if (StringUtils.isBlank(html))
			return null;

		Set<String> classSet = new HashSet<>();
		HtmlParser parser = new HtmlParser(html);
		Node rootNode = parser.parseAndClean(true);
		collectClasses(classSet, rootNode);
		return generateCss(classSet);
	}

	/**
	 * 주어진 {@link Node} 객체를 재귀적으로 탐색하여 클래스명을 수집합니다. <br>
	 * 클래스명은 스페이스로 구분된 문자열에서 각각의 클래스를 추출하여 중복 없이 수집합니다.
	 *
	 * @param classSet 클래스명을 수집할 {@link Set} 객체
	 * @param node     현재 탐색 중인 {@link Node} 객체
	 */
	private static void collectClasses(Set<String> classSet, Node node) {
		String classAttr;
		if ((classAttr = node.getAttribute("class")) != null) {
			// Splitting on whitespace turns leading whitespace into an empty name, which resolves to
			// no rule.
			classSet.addAll(Arrays.asList(classAttr.split("\\s+")));
		}
		for (Node childNode : node.getChildren()) { // 재귀적으로 자식 노드 탐색
			collectClasses(classSet, childNode);
		}
	}

	/**
	 * CSS 클래스명 선택자를 파싱하는 메서드입니다. <br>
	 * 선행 '.'이 있으면 제거하고, 선택자를 이스케이프 처리한 후 반환합니다.
	 * 
	 * @param inputClazz 원본 CSS 클래스명
	 * @return 처리된 CSS 선택자
	 */
	private static String parseSelector(String inputClazz) {
		String selector = null;

		if (inputClazz != null && !inputClazz.isEmpty()) {
			// Class selector must start with a '.'
			boolean hasDot;
			// The leading dot is removed first so it is not escaped along with the rest.
			if (hasDot = inputClazz.startsWith(".")) {
				inputClazz = inputClazz.substring(1); // Remove the leading '.'
			}

			// Escape QuerySymbol(!"#$%&'()*+,./:;<=>?@[\]^`{|}~)
			String regex = "([!\"#$%&'()*+,./:;<=>?@\\[\\]^`{|}~])";
			// E.g. w-1/2 becomes w-1\/2, giving the selector .w-1\/2.
			String cleanedInputClazz = inputClazz.replaceAll(regex, "\\\\$1");

			selector = "." + cleanedInputClazz;
		}
		return selector;
	}
}
