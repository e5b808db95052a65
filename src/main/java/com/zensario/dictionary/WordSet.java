/*
 * Builds a set of words from korean.json, keeping only the Hangul characters of each string, and
 * adds a few fixed entries. Under a Tomcat deployment it also adds each nonblank, trimmed line of
 * a stored page's HTML. contains strips commas from the query before the lookup.
 */
package com.zensario.dictionary;

import com.zensario.book.page.WebPage;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonParser;
import com.zensario.util.AppUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class WordSet {
	
	static {
		// Builds and discards an instance when the class is initialized, so korean.json is parsed
		// then and again by every new WordSet.
		new WordSet();
	}
	
	private final Set<String> words = new HashSet<>();
	
	public WordSet() {
		final JsonArray array = new JsonParser(WordSet.class.getResourceAsStream("korean.json")).parseArray();
		array.forEachString(line -> {
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < line.length(); i++) {
				final char c = line.charAt(i);
				// Other characters are dropped, so "서버 (server)" is stored as "서버", and a line
				// with no Hangul adds the empty string.
				boolean isKorean = (c >= 0xAC00 && c <= 0xD7AF)
						|| (c >= 0x1100 && c <= 0x1112)
						|| (c >= 0x1161 && c <= 0x1175)
						|| (c >= 0x11A8 && c <= 0x11C2);
				if (isKorean) {
					sb.append(c);
				}
			}
			words.add(sb.toString());
		});
		words.add("윈도우");
		words.add("매뉴얼웍스");
		words.add("같");
		words.add("있");
		words.add("없");
		words.add("톰캣");
		if (AppUtils.isTomcatDeployment()) {
			final WebPage page = WebPage.findById("f9d1fe2e20332e52");
			if (page != null) {
				final String html = page.getHtml();
				if (html != null) {
					final String[] tokens = html.split("\n");
					for (String token : tokens) {
						if (StringUtils.isNotBlank(token)) {
							words.add(token.trim());
						}
					}
				}
			}
		}
	}
	
	public final boolean contains(String word) {
		return words.contains(new NormalizedText(word).toString());
	}

}
