/*
 * Offers three entry points for a chatbot turn. respond hands the payload to ChatAnswerBuilder,
 * passing the history array as its tools. respondWithRetrieval picks vector stores, retrieves
 * chunks for the prompt plus any clarification, merges them after the contents already in the
 * payload, and asks the model for an answer. chat retrieves without building an answer, drops
 * elements already shown in history, post-processes the rest and returns contents, references,
 * element ids and the log id.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.ContinuationMerger;
import com.zensario.base.domain.Preference;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class ChatbotService {
	public static JsonObject respond(AIAssistant assistant, JsonObject json, Locale locale) {

		JsonArray jHistory = json.getArray("history");
		// The payload's "history" array is what the builder stores as its tools list.
		return new ChatAnswerBuilder(jHistory).answer(assistant, json, locale);
	}

	public final JsonObject respondWithRetrieval(AIAssistant assistant, JsonObject jPayload, Locale locale) {
		JsonArray jHistory = jPayload.getArray("history");
		String selectedBookId = jPayload.getString("selectedBookId");
		List<VectorStore> vectorStores;
		// A selected book narrows the stores to those whose R_BOOK_ID matches it. Otherwise the
		// assistant chooses stores from the payload.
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
			// A missing clarification leaves the prompt on its own.
			String query = StringUtils.isEmpty(clarification) ? prompt : prompt + " " + clarification;
			results = new RetrievalEngine(assistant).retrieve(vectorStores, query, topK, sessionId, parentLogId);
		}
		// Earlier contents come first and new chunks follow. A duplicate text keeps its first
		// position.
		Set<String> contents = new LinkedHashSet<String>();
		JsonArray jOldContents = jPayload.getArray("contents");
		if (jOldContents != null) {
			jOldContents.forEachString(contents::add);
		}
		results.forEach(c -> contents.add(c.content));
		JsonArray jContentArray = new JsonArray();
		contents.forEach(jContentArray::addString);
		String fullPrompt = StringUtils.isEmpty(clarification) ? prompt : prompt + "\n" + clarification;
		return new ChatAnswerBuilder(jHistory).answerFromPrompt(assistant, fullPrompt, jContentArray, jPayload.getArray("references"), locale, sessionId, parentLogId);
	}

	public final JsonObject chat(AIAssistant assistant, JsonObject jsonObject) {
		List<VectorStore> vectorStores = assistant.filterVectorStores(jsonObject);
		if (vectorStores.isEmpty()) {
			return new JsonObject();
		}

		ContinuationMerger continuationMerger = ContinuationMerger.create(jsonObject.getString("prompt"));
		JsonArray history = jsonObject.getArray("history");
		RetrievalEngine retrievalEngine = new RetrievalEngine(assistant);
		RetrievalResult retrievalResult = retrievalEngine.retrieve(vectorStores, continuationMerger, history,
				jsonObject.getString("parentLogId"), jsonObject.getString("sessionId"));
		// The method returns empty only when nothing was retrieved and there is no history. When
		// history exists it goes on, even with no results.
		if (retrievalResult.results.isEmpty() && (history == null || history.isEmpty())) {
			return new JsonObject();
		}

		int contextSize = Preference.CHATBOT_CONTEXT_SIZE.getInt();
		// elements already shown in earlier turns
		Set<String> previousElementIds;
		if (history != null && !history.isEmpty()) {
			// Element ids are gathered from every history entry's "elementIds" array, and entries
			// without that array are skipped.
			Set<String> elementIds = new HashSet<>();
			history.forEachObject(entry -> {
				JsonArray ids = entry.getArray("elementIds");
				if (ids != null) {
					ids.forEachString(elementIds::add);
				}
			});
			previousElementIds = elementIds;
		} else {
			previousElementIds = Collections.emptySet();
		}
		List<ChatbotResult> filteredResults = previousElementIds.isEmpty() ? retrievalResult.results :
				retrievalResult.results.stream().filter(r -> !previousElementIds.contains(r.elementId)).collect(Collectors.toList());
		// If every result was already shown, it falls back to the full list so that a repeated
		// question still gets context.
		if (filteredResults.isEmpty()) {
			filteredResults = retrievalResult.results;
		}

		final List<ChatbotResult> finalResults = retrievalEngine.postProcess(continuationMerger, filteredResults, retrievalResult.options);
		// The context is capped at contextSize as a view of the post-processed list; for example,
		// with a size of 5 and 8 results the first 5 are kept.
		final List<ChatbotResult> contextResults = finalResults.size() > contextSize ? finalResults.subList(0, contextSize) : finalResults;

		final JsonObject result = new JsonObject();
		result.putArray("contents",
				array -> contextResults.forEach(it -> array.addString(it.content)));

		result.putValue("references", new ReferenceGrouper(contextResults).buildReferences());

		// The element ids come back in the same order as the contents, so a later turn can send
		// them in its history and have them filtered out.
		result.putArray("elementIds",
				array -> contextResults.forEach(it -> array.addString(it.elementId)));

		if (StringUtils.isNotBlank(retrievalResult.logId)) {
			result.putString("logId", retrievalResult.logId);
		}

		return result;
	}
}
