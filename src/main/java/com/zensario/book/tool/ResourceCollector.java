/*
 * Collects resource paths in a set, so a path added twice is kept once.
 */
package com.zensario.book.tool;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

final class ResourceCollector {

	private final Set<String> resources = new HashSet<>();

	final Set<String> getResources() {
		return this.resources;
	}

	final void addResource (final String resource) {
		this.resources.add(resource);
	}

	/**
	 * Blank content adds nothing. For content cover.png, a line break, then {"image": "a.png"}, it
	 * adds cover.png and a.png. Each path is the text between the next two quote marks after an
	 * "image": key.
	 */
	final void collectImagePaths (final String content) {
		if (StringUtils.isBlank(content)) return;
		final int index = content.indexOf("\n");
		if (index == -1) {
			resources.add(content);
			return;
		}
		// the first line is a resource itself, the rest is scanned for "image": "<path>" entries
		resources.add(content.substring(0, index));
		String child = content.substring(index + 1);
		int startIndex = child.indexOf("\"image\":");
		while (startIndex != -1) {
			final int startIndex2 = child.indexOf("\"", startIndex + 8);
			final int endIndex = child.indexOf("\"", startIndex2 + 1);
			resources.add(child.substring(startIndex2 + 1, endIndex));
			startIndex = child.indexOf("\"image\":", endIndex);
		}
	}
}
