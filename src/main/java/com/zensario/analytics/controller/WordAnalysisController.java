/*
 * Word statistics over a book's text. load gives the view a fixed list of Hangul strings, get
 * delegates counting to WordCounter with a regex, and getWords gathers distinct text words from
 * textual elements, stems each with ParticleStripper and returns only entries no word was stemmed
 * into.
 */
package com.zensario.analytics.controller;

import com.zensario.analytics.domain.WordCounter;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.dictionary.AtomParser;
import com.zensario.dictionary.ParticleStripper;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class WordAnalysisController extends BaseController {
	
	public ViewResult load() {
		var json = new JsonObject();
		var arr = new JsonArray();
		arr.addString("은");
		arr.addString("는");
		arr.addString("이");
		arr.addString("가");
		arr.addString("을");
		arr.addString("를");
		arr.addString("과");
		arr.addString("와");
		arr.addString("아");
		arr.addString("야");
		arr.addString("아");
		arr.addString("야");
		arr.addString("이여");
		arr.addString("여");
		arr.addString("이랑");
		arr.addString("랑");
		arr.addString("으로");
		arr.addString("로");
		arr.addString("으로서");
		arr.addString("로서");
		arr.addString("으로써");
		arr.addString("로써");
		arr.addString("으로부터");
		arr.addString("로부터");
		json.putValue("basePropositions", arr);
		
		return new ViewResult("WordAnalysis", json);
	}
	
	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER})
	public JsonArray get(Book bookId, String regex) {
		var wordMap = new WordCounter().countWords(bookId, regex);
		
		var array = new JsonArray();
		// Output order follows the iteration order of the map WordCounter returns.
		wordMap.forEach((word, count) -> array.addObject(o -> {
			o.putString("word", word);
			o.putInt("count", count);
		}));
		
		return array;
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonArray getWords(Book book) {
		// read all texts from chapters
		var stripper = new ParticleStripper();
		// Each distinct word is kept once, so the counts below count distinct word forms, not
		// occurrences in the text.
		var wordSet = new HashSet<String>(); // no duplication
		
		for (var chapter : book.getChapters()) {
			for (var element : chapter.getElements()) {
				// Objects, images, tables, code and COMMAND-styled elements carry no prose and are
				// skipped.
				if ((! element.isObject()) && (! element.isImage()) && (! element.isTable()) && (! element.isCode()) && (element.getStyleType() != StyleType.COMMAND)) {
					var content = TextMode.apply(element.getContent(), TextMode.REMOVE_TAG, TextMode.TO_HTML);
					var array = new AtomParser().parse(content);
					collectTextWords(wordSet, array);
				}
			}
		}
		
		var words = new ArrayList<>(wordSet);
		// Sorting fixes the insertion order of countMap, so results come out in String order of
		// the first word that created each entry.
		Collections.sort(words);
		
		// count words, merging those with the same base form
		var countMap = new LinkedHashMap<String, JsonObject>();
		// If two words both stem to b, key b gets count 2 and matched true; a word with a null
		// stem keys on itself with count 1. A later word that stems to that same word raises its
		// count without setting matched.
		for (var word : words) {
			var base = stripper.stem(word);
			if (base == null) {
				var entry = countMap.get(word);
				if (entry == null) {
					countMap.put(word, new JsonObject("word", word, "count", 1));
				} else {
					entry.putInt("count", entry.getInt("count") + 1);
				}
			} else {
				var entry = countMap.get(base);
				if (entry == null) {
					countMap.put(base, new JsonObject("word", base, "count", 1, "matched", true));
				} else {
					entry.putInt("count", entry.getInt("count") + 1);
				}
			}
		}
		
		var result = new JsonArray();
		countMap.values().forEach(o -> {
			// Stemmed bases are dropped; kept entries are words the stripper could not reduce,
			// with counts above 1 when other words stemmed to them.
			if (! o.isTrue("matched")) {
				result.addValue(o);
			}
		});
		
		return result;
	}
	
	/**
	 * Walks the parser's tree: a "text" node adds its text and its children are not visited, any
	 * other node with "children" is descended, and a null array adds nothing.
	 */
	private void collectTextWords(Set<String> wordSet, JsonArray array) {
		if (array == null) {
			return;
		}
		
		array.forEachObject(o -> {
			if ("text".equals(o.getString("type"))) {
				wordSet.add(o.getString("text"));
			} else if (o.hasKey("children")) {
				collectTextWords(wordSet, o.getArray("children"));
			}
		});
	}
}
