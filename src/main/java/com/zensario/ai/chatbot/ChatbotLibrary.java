/*
 * Two helpers work over an assistant's vector-store documents. collectCodes merges each document's
 * suggestion entries into one sorted list of "v"/"code" pairs. searchLibrary wraps every document
 * for web export and submits one library search across all of them through the work manager,
 * returning that call's result.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AIAssistant;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.SearchOption;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.library.SearchLibraryWork;
import com.zensario.suggest.SuggestionProvider;
import com.zensario.work.WorkManager;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public final class ChatbotLibrary {
	public static JsonArray collectCodes(AIAssistant assistant) {
		// The TreeMap is keyed by "v", so the output is sorted by that value with one entry per
		// key. When two documents give the same "v", the later document's code replaces the
		// earlier one.
		Map<String, String> codeMap = new TreeMap<String, String>();
		List<Book> documents = assistant.getVectorStoreDocuments();
		for (Book doc : documents) {
			JsonArray jSuggestions = SuggestionProvider.getInstance().getSuggestions(doc);
			jSuggestions.forEachObject(j -> codeMap.put(j.getString("v"), j.getString("code")));
		}
		JsonArray result = new JsonArray();
		codeMap.forEach((k, name) -> result.addObject(j -> {
			j.putString("v", k);
			j.putString("code", name);
		}));
		return result;
	}

	public static JsonObject searchLibrary(AIAssistant assistant, String query) {
		List<Book> documents = assistant.getVectorStoreDocuments();
		List<BookHolder> holders = documents.stream().map(b -> new BookHolder(b, ExportType.WEB)).collect(Collectors.toList());
		SearchOption option = new SearchOption();
		return WorkManager.instance.submit(new SearchLibraryWork(null, holders, query, option));
	}
}
