package com.zensario.css.tailwindcss;

import com.zensario.json.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * SCSS 파일에 CSS 규칙들을 추가하는 클래스
 */
class ScssFileAppender {

	private static final Logger logger = Logger.getLogger(ScssFileAppender.class.getName());

	private final File scssFile = new File("C:/examplecorp/book-6-0/web-6-0/style/web_a_tailwindcss.scss");
	/**
	 * Loaded lazily once, from the "// class" marker lines this class writes. The same set then
	 * tracks what it appends.
	 */
	private Set<String> existingClasses;

	/**
	 * 주어진 CSS 규칙 목록을 SCSS 파일에 추가합니다. <br>
	 * 이미 추가된 CSS 클래스는 중복되지 않도록 처리합니다.
	 * 
	 * @param rules 추가할 CSS 규칙 목록
	 */
	final synchronized void appendRules(List<JsonObject> rules) {
		// 기존 SCSS 파일의 클래스명을 읽어오기
		if (existingClasses == null) {
			existingClasses = new HashSet<>();
			// If reading fails, processing continues with whatever names were read before the
			// error.
			try (Stream<String> lines = Files.lines(scssFile.toPath())) {
				lines.forEach(line -> {
					if (line.startsWith("// ")) { // 주석에 있는 클래스명만 추출
						existingClasses.add(line.substring(3).trim());
					}
				});
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}

		// 새로운 규칙 추가를 위한 StringBuilder
		StringBuilder newRules = new StringBuilder();

		rules.forEach(rule -> {
			String clazz;
			if ((clazz = rule.getString("class")) != null) {

				if (!existingClasses.contains(clazz)) {
					// Each rule is written as a "// class" marker line followed by its CSS. The
					// loader above reads these markers back to detect duplicates.
					newRules.append("\n\n").append("// ").append(clazz);
					if (clazz.contains(":"))
						System.out.println(rule.getString("properties"));
					newRules.append("\n").append(CssGenerator.ruleToCss(rule));

					// 추가된 클래스 명을 업데이트
					existingClasses.add(clazz);
				}
			}
		});

		// 새로운 규칙이 있다면 파일에 추가
		if (newRules.length() > 0) {
			// Opened in append mode, so existing content is kept.
			try (FileWriter fw = new FileWriter(scssFile, true);
					PrintWriter out = new PrintWriter(fw);) {
				out.print(newRules);
				System.out.println("내용이 파일에 성공적으로 추가되었습니다.");
			} catch (IOException e) {
				System.err.println("파일에 내용을 추가하는 중 오류가 발생했습니다: " + e.getMessage());
			}
		}
	}
}
