/*
 * Serves script files from web/resource/script under the app home and rewrites module syntax line
 * by line: import lines are commented out and a leading "export " is removed, so the file can run
 * as a plain script.
 */
package com.zensario.base.controller;

import com.zensario.util.AppUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class JavascriptController extends BaseController {

	@AccessControl2(allowAnonymous = true)
	public void get(String name) {
		name = name + ".js";
		// Only the last path segment of the name is kept, so "../x" becomes "x.js" inside the
		// script directory.
		File file = new File(AppUtils.getHomeProperty() + "/web/resource/script", FilenameUtils.getName(name));
		response.setContentType("application/javascript; charset=UTF-8");
		print(formatJavascript(file));
	}

	@SneakyThrows
	public static String formatJavascript(File file) {
		StringBuilder output = new StringBuilder();
		List<String> lines = FileUtils.readLines(file, StandardCharsets.UTF_8);
		for (String line : lines) {
			if (line.startsWith("import ")) {
				output.append("// ").append(line).append("\r\n");
			} else if (line.startsWith("export ")) {
				// replaceFirst removes the first occurrence, which is the prefix because the line
				// starts with it.
				line = line.replaceFirst("export ", "");
				// The line break is kept, so an exported line stays separate from the line that
				// follows it.
				output.append(line).append("\r\n");
			} else {
				output.append(line).append("\r\n");
			}
		}
		return output.toString();
	}

}
