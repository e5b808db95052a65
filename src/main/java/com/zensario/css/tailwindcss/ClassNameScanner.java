package com.zensario.css.tailwindcss;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tailwind CSS 클래스명 추출
 */
public class ClassNameScanner {

	private static final Logger logger = Logger.getLogger(ClassNameScanner.class.getName());

	/**
	 * `DomUtil.addClass` 또는 `DomUtil.toggleClass` 호출로부터 클래스명을 추출합니다. <br>
	 * JavaScript 파일에서 `addClass` 및 `toggleClass` 메서드로 전달된 클래스명을 찾아 반환합니다.
	 * 
	 * @param file 소스 파일
	 * @return 추출된 클래스명 집합
	 */
	final synchronized Set<String> extractClassNames(File file) {
		// Every failure, read errors included, is logged and turns into an empty set instead of
		// being thrown.
		try {
			// Files that are gone (for example after a delete event) or are not .js files yield an
			// empty set.
			if (!file.exists() || !(file.getName()).endsWith(".js"))
				return Collections.emptySet();
			Set<String> classNames = new HashSet<>();
			String source = new String(Files.readAllBytes(file.toPath()));
			// The DomUtil. prefix is optional, so bare addClass( and toggleClass( calls match too.
			Pattern pattern = Pattern.compile("(?:DomUtil\\.)?(addClass|toggleClass)\\s*\\(");
			Matcher matcher = pattern.matcher(source);

			while (matcher.find()) {
				// 여는 괄호 바로 다음 위치
				int start = matcher.end();

				// 닫는 괄호를 찾기 위해 중첩된 괄호 처리
				int openParens = 1;
				int i = start;
				// Tracks nested parentheses. If the source ends before they balance, openParens
				// stays above zero and the call is skipped.
				while (openParens > 0 && i < source.length()) {
					char c;
					if ((c = source.charAt(i)) == '(')
						openParens++;
					if (c == ')')
						openParens--;
					i++;
				}

				// 닫는 괄호를 찾았다면
				if (openParens == 0) {
					String params, trim;
					// Arguments are split on single spaces, and only tokens wrapped in single
					// quotes count. For "el, 'a', 'b'" this collects a and b; double-quoted or
					// concatenated names are not picked up.
					for (String part : (trim = (params = source.substring(start, i - 1)).trim()).split(" ")) {
						if (part.endsWith(","))
							part = part.substring(0, part.length() - 1);

						if (part.startsWith("'") && part.endsWith("'"))
							classNames.add(part.replace("'", ""));
					}
				}
			}

			return classNames;
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return Collections.emptySet();
	}
}
