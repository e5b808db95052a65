package com.zensario.css.tailwindcss;

import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * 클래스명을 처리하고 CSS를 생성하거나 업데이트하는 클래스 <br>
 * 이 클래스는 클래스명을 분석하여 각 클래스에 해당하는 CSS 스타일을 추가하거나 업데이트하는 역할을 합니다. <br>
 * 캐시를 사용하여 클래스 정보를 관리하고, SCSS 파일로 CSS 스타일을 업데이트합니다.
 */
class TailwindClassResolver {

	private static final Logger logger = Logger.getLogger(TailwindClassResolver.class.getName());

	/** 웹 리소스 기본 경로 */
	private final String basePath;
	/** docs 경로의 JSON 파일 정보를 캐시하여 클래스명을 매핑하는 변수 */
	private Map<String, String> cache;

	/** CSS 업데이트를 처리하는 클래스 */
	private final ScssFileAppender scssWriter = new ScssFileAppender();

	/**
	 * TailwindClassResolver 생성자입니다. 애플리케이션 홈 경로를 기본 경로로 사용합니다.
	 */
	TailwindClassResolver() {
		this(AppUtils.getHomeProperty());
	}

	/**
	 * TailwindClassResolver 생성자입니다.
	 * 
	 * @param basePath 기본 경로
	 */
	private TailwindClassResolver(String basePath) {
		this.basePath = basePath;
	}

	/**
	 * 클래스명 목록을 기반으로 로컬 웹 Style sheet를 업데이트합니다.
	 * 
	 * @param classNames 클래스명 집합
	 */
	final synchronized void updateStylesheet(Set<String> classNames) {
		// Only non-empty results are written, so the SCSS file is never opened for nothing.
		List<JsonObject> rules;
		if (!(rules = resolveClasses(classNames)).isEmpty()) {
			this.scssWriter.appendRules(rules);
		}
	}

	/**
	 * 클래스명 목록을 기반으로 CSS 규칙을 생성합니다.
	 * 
	 * @param classNames 처리할 클래스명 목록
	 * @return 생성된 CSS 규칙 목록
	 */
	List<JsonObject> resolveClasses(Set<String> classNames) {
		// "_"가 포함된 클래스명 제외
		classNames = classNames.stream().filter(c -> {
			boolean contain = false;
			if (!(contain = c.contains("_"))) // _ 포함시 제외
				return true;// 포함
			return false;
		}).collect(Collectors.toSet());

		// An empty result list here means no class survived the filter.
		if (classNames.isEmpty())
			return Collections.emptyList();

		// 클래스명에 대한 CSS 규칙 생성
		List<JsonObject> cssRules = new ArrayList<>();

		classNames.forEach(className -> {
			// docs/ 경로에서 json을 읽어 캐시에 저장
			if (cache == null) {
				cache = new HashMap<>();
				// Every .json file under docs is read as an array of objects with class and
				// properties. A later file overwrites an earlier entry with the same class.
				FileOps.forEachFile(new File(this.basePath, "/web/resource/tailwindcss/docs").listFiles(), f -> {
					if (f.isFile() && f.getName().endsWith(".json")) {
						try {
							(new JsonParser(new String(Files.readAllBytes(f.toPath())))).parseArray()
							.forEachObject(o -> {
								String properties = o.getString("properties");
								String clazz;
								if ((clazz = o.getString("class")) != null) {
									cache.put(clazz, properties);

									// Each bg-linear entry is also registered under the
									// bg-gradient name.
									if (clazz.startsWith("bg-linear"))
										cache.put(clazz.replace("bg-linear", "bg-gradient"), properties);
								}
							});
						} catch (IOException e) {
							logger.log(Level.SEVERE, e.getMessage(), e);
						}
					}
				});
			}

			// 모디파이어를 제외한 클래스명의 마지막 부분을 키로 사용
			String key;
			{
				// The key is the last colon part, e.g. md:hover:bg-red-500 gives bg-red-500.
				if (className == null || className.isEmpty())
					key = "";
				else {
					String[] classes = className.split(":");
					key = (classes[classes.length - 1]); // 마지막 클래스명 추출
				}
			}

			JsonObject obj = null;
			// An exact match uses the mapped properties unchanged.
			if (cache.containsKey(key)) {
				String value;
				value = cache.get(key); // 기본 클래스 속성 가져오기

				obj = new JsonObject("class", className, "key", key, "properties", value, "css",
						CssRuleBuilder.buildRule(className, value));
			} else {
				// bg-xx/00 예외처리
				if (key.startsWith("bg-")) {
					if (key.contains("/")) {
						int slashIndex;
						String prefix = key.substring(0, slashIndex = key.indexOf("/")); // /를 기준으로 앞부분
						String suffix = key.substring(slashIndex + 1); // /를 기준으로 뒤부분

						if (cache.containsKey(prefix)) {
							String value = String.format("background-color: color-mix(in oklab, var(--color-%s) %s%%, transparent)",
									prefix.replace("bg-", ""), suffix);
							obj = new JsonObject("class", className, "key", key, "properties", value, "css",
									CssRuleBuilder.buildRule(className, value));
							if (obj != null) {
								cssRules.add(obj); // 생성된 CSS 규칙 추가
							}
							// Inside forEach, return only moves on to the next class name.
							return;
						}
					}
				}

				ClassMatch parseKey;
				// When parseVariable returns null, or its key has no mapping, the class produces
				// no rule.
				if ((parseKey = new ClassnameFinder().parseVariable(key)) != null) {
					String properties = null;
					if (cache.containsKey(parseKey.key)) {
						properties = cache.get(parseKey.key); // mapping 파일에서 properties get

						// 동적 <> 구분자에 대한 치환 처리
						if (parseKey.type == VariableType.NUMBER) {
							// Takes the text after the last dash of the full class, e.g. md:p-4
							// gives 4. replaceAll treats $ and \ in the replacement as special.
							int dashIndex = className.lastIndexOf('-');
							if (properties.contains("<value>"))
								properties = properties.replaceAll("<value>", className.substring(dashIndex + 1)); // 숫자 부분 치환
							else
								properties = properties.replaceAll("<number>", className.substring(dashIndex + 1)); // 숫자 부분 치환
						} else if (parseKey.type == VariableType.PERCENTAGE) {
							int dashIndex = className.lastIndexOf('-');
							properties = properties.replaceAll("<percentage>", className.substring(dashIndex + 1)); // 숫자 부분 치환
						} else if (parseKey.type == VariableType.FRACTION) {
							int dashIndex = className.lastIndexOf('-');
							properties = properties.replaceAll("<fraction>", className.substring(dashIndex + 1)); // 숫자 부분 치환
						} else if (parseKey.type == VariableType.VALUE) {
							// Takes the text between the last [ and ], e.g. bg-[#000] gives #000.
							// A hex value also switches an -image property to -color.
							int dashIndex = className.lastIndexOf('[');
							int endIndex = className.lastIndexOf(']');
							String replace = className.substring(dashIndex + 1, endIndex);
							if (replace.startsWith("#")) {
								if (properties.contains("-image")) { // 16진수 색상명 처리 ex) bg-[#000]
									properties = properties.replace("-image", "-color");
								}
							}
							properties = properties.replaceAll("<value>", replace); // arbitrary value 치환
						} else if (parseKey.type == VariableType.CUSTOM_PROPERTY) {
							int dashIndex = className.lastIndexOf('(');
							int endIndex = className.lastIndexOf(')');
							String replace = className.substring(dashIndex + 1, endIndex);
							properties = properties.replaceAll("<custom-property>", replace); // custom property 치환
						} else if (parseKey.type == VariableType.LENGTH_CUSTOM_PROPERTY) {
							int dashIndex = className.lastIndexOf('(');
							int endIndex = className.lastIndexOf(')');
							// The type prefix is removed, e.g. (length:--w) becomes --w.
							String replace = className.substring(dashIndex + 1, endIndex).replace("length:", "");
							properties = properties.replaceAll("<custom-property>", replace); // custom property 치환
						} else if (parseKey.type == VariableType.COLOR_CUSTOM_PROPERTY) {
							int dashIndex = className.lastIndexOf('(');
							int endIndex = className.lastIndexOf(')');
							String replace = className.substring(dashIndex + 1, endIndex).replace("color:", "");
							properties = properties.replaceAll("<custom-property>", replace); // custom property 치환
						} else if (parseKey.type == VariableType.IMAGE_CUSTOM_PROPERTY) {
							int dashIndex = className.lastIndexOf('(');
							int endIndex = className.lastIndexOf(')');
							String replace = className.substring(dashIndex + 1, endIndex).replace("image:", "");
							properties = properties.replaceAll("<custom-property>", replace); // custom property 치환
						} else if (parseKey.type == VariableType.FAMILY_NAME_CUSTOM_PROPERTY) {
							int dashIndex = className.lastIndexOf('(');
							int endIndex = className.lastIndexOf(')');
							String replace = className.substring(dashIndex + 1, endIndex).replace("family-name:", "");
							properties = properties.replaceAll("<custom-property>", replace); // custom property 치환
						} else if (parseKey.type == VariableType.COLOR) {
							if (parseKey.key.startsWith("mask-l-from-")) { // mask-l-from
								// The mask-l-from color is the text after the last dash.
								properties = properties.replaceAll("<color>", className.substring(className.lastIndexOf('-') + 1)); // 색상 이름 치환
							} else {
								int bracketIndex;// ex) bg-gradient-[x,x,x,10%]
								// A bracketed value is inserted exactly as written, commas
								// included.
								if ((bracketIndex = className.lastIndexOf('[')) != -1) { // arbitrary value[] 처리
									properties = properties.replaceAll("<color>", className.substring((bracketIndex + 1), className.lastIndexOf(']'))); // 색상 이름 치환
								} else {
									if (parseKey.colorName != null) {// 테마 색상명 처리
										// to- colors also append the gradient-stops declaration.
										if(parseKey.key.startsWith("to-")) {
											properties = properties.replaceAll("<color>", String.format("var(--color-%s)", parseKey.colorName)) + " --tw-gradient-stops: var(--tw-gradient-from), var(--tw-gradient-to);"; // 색상 이름 치환
										}else {
											properties = properties.replaceAll("<color>", String.format("var(--color-%s)", parseKey.colorName)); // 색상 이름 치환
										}
									} else {
										// With no bracket value and no theme color name,
										// properties become null.
										properties = null;
									}
								}
							}
						} else if (parseKey.type == VariableType.ANGLE) {
							int dashIndex = className.lastIndexOf('-');
							properties = properties.replaceAll("<angle>", className.substring(dashIndex + 1)); // 숫자 부분 치환
						} else if(parseKey.type == VariableType.SIZE) {
							int dashIndex = className.lastIndexOf('[');
							int endIndex = className.lastIndexOf(']');
							String size = className.substring(dashIndex + 1, endIndex);
							// Expects exactly two underscore-separated sizes, filled into the
							// <size> slots in order; any other count gives null.
							String[] split = size.split("_");
							if(split.length == 2) {
								properties = properties.replaceFirst("<size>", split[0]);
								properties = properties.replaceFirst("<size>", split[1]);
							} else {
								properties = null;
							}
						}else {
							// Types not handled here leave properties null.
							properties = null;
						}

						obj = new JsonObject("class", className, "key", key, "properties", properties, "css", CssRuleBuilder.buildRule(className, properties));
					}
				}
			}

			if (obj != null) {
				cssRules.add(obj); // 생성된 CSS 규칙 추가
			}
		});

		return cssRules;
	}
}
