package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AIAssistant;
import com.zensario.base.domain.Preference;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public final class ChatbotService {
	public static JsonObject respond(AIAssistant assistant, JsonObject json, Locale locale) {

		JsonArray jHistory = json.getArray("history");
		// Answers from the payload's own contents and tools without retrieval.
		return new ChatAnswerBuilder(jHistory).answer(assistant, json, locale);
	}

	public final JsonObject respondWithRetrieval(AIAssistant assistant, JsonObject jPayload, Locale locale) {
		JsonArray jHistory = jPayload.getArray("history");
		String selectedBookId = jPayload.getString("selectedBookId");
		List<VectorStore> vectorStores;
		// A selected book restricts retrieval to that book's stores; otherwise the assistant
		// filters by payload.
		if (selectedBookId != null && !selectedBookId.isEmpty()) {
			vectorStores = assistant.getVectorStores().stream().filter(vs -> selectedBookId.equals(vs.getStringAttribute("R_BOOK_ID"))).collect(Collectors.toList());
		} else {
			vectorStores = assistant.filterVectorStores(jPayload);
		}
		String prompt = jPayload.getString("prompt");
		String clarification = jPayload.getString("clarification");
		String parentLogId = jPayload.getString("parentLogId");
		String sessionId = jPayload.getString("sessionId");
		int topK = Preference.CHATBOT_CONTEXT_SIZE.getInt();
		List<ChatbotResult> results;
		if (vectorStores.isEmpty()) {
			results = Collections.emptyList();
		} else {
			// A missing clarification is concatenated as the text "null".
			String query = prompt + " " + clarification;
			results = new RetrievalEngine(assistant).retrieve(vectorStores, query, topK, sessionId, parentLogId);
		}
		// Earlier contents come first, then new hits; duplicates collapse.
		Set<String> contents = new LinkedHashSet<String>();
		JsonArray jOldContents = jPayload.getArray("contents");
		if (jOldContents != null) {
			jOldContents.forEachString(contents::add);
		}
		results.forEach(c -> contents.add(c.content));
		JsonArray jContentArray = new JsonArray();
		contents.forEach(jContentArray::addString);
		// Same as the query but newline-joined for the model prompt.
		String fullPrompt = prompt + "\n" + clarification;
		return new ChatAnswerBuilder(jHistory).answerFromPrompt(assistant, fullPrompt, jContentArray, jPayload.getArray("references"), locale, sessionId, parentLogId);
	}
}
