/*
 * Retrieves chunks from an assistant's vector stores. searchContent returns the plain text of the
 * top chunks. buildSearchResult runs retrieval, applies the keyword rerank and RRF fusion that the
 * returned options enable, and emits one diagnostic row per chunk plus the top-K texts. Chunks are
 * matched across stages by a "bookId::elementId" key.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.ContinuationMerger;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class ChatbotRetriever {
	private static final Pattern brTagPattern = Pattern.compile("(?i)<br\\s*/?>");

	public static JsonObject searchContent(AIAssistant assistant, String prompt) {
		List<VectorStore> vectorStores = assistant.getVectorStores();
		if (vectorStores.isEmpty()) {
			// Both failure cases return a single string under "content", while success returns an
			// array under "contents", so callers have to check for either key.
			return new JsonObject("content", I18n.translate("label.string_not_found"));
		}
		List<ChatbotResult> results = new RetrievalEngine(assistant).retrieve(vectorStores, prompt, Preference.CHATBOT_CONTEXT_SIZE.getInt(), null, null);
		if (results.isEmpty()) {
			return new JsonObject("content", I18n.translate("label.string_not_found"));
		}
		return new JsonObject("contents", JsonConverter.buildArray(jArray -> {
			results.forEach(c -> jArray.addString(c.content));
		}));
	}

	public final JsonObject buildSearchResult(AIAssistant assistant, String contents, JsonArray jBoostWeights) {
		List<VectorStore> vectorStores = assistant.getVectorStores();
		if (vectorStores.isEmpty()) {
			return emptyResult();
		}

		// 1. Retrieval logic
		ContinuationMerger merger = ContinuationMerger.create(contents);

		RetrievalEngine workflow = new RetrievalEngine(assistant);
		RetrievalResult retrieval = workflow.retrieve(vectorStores, merger, jBoostWeights, null, null);

		List<ChatbotResult> results = retrieval.results;
		if (results.isEmpty()) {
			return emptyResult();
		}

		// 2. Pool and Rank
		int topK = Preference.CHATBOT_CONTEXT_SIZE.getInt();
		RetrievalOptions opt = retrieval.options;
		ChatbotKeywordRanker keywordRanker = new ChatbotKeywordRanker();
		ChatbotRrfRanker rrfRanker = new ChatbotRrfRanker();
		// Capture vector-only scores for diagnostics
		List<ChatbotResult> vectorOnly = new ArrayList<ChatbotResult>(results);
		// vectorOnly is kept as a separate list so that RRF fuses the original vector order with
		// the reranked order.
		List<ChatbotResult> afterRerank = opt.rerank ? keywordRanker.rerank(merger, results) : results;
		List<ChatbotResult> afterRrf = opt.rrf ? rrfRanker.fuse(vectorOnly, afterRerank) : afterRerank;

		// 3. Build per-chunk score maps for the diagnostic rows
		Map<String, Double> vectorScoreByKey = new HashMap<String, Double>();
		for (ChatbotResult chunk : results) {
			// The float score is widened to double so it can share a map type with the other score
			// maps.
			vectorScoreByKey.put(keyOf(chunk), (double) chunk.score);
		}
		Map<String, Double> rerankScoreByKey = opt.rerank ? keywordRanker.keywordScores(merger, results) : Collections.<String, Double> emptyMap();
		Map<String, Double> rrfScoreByKey = opt.rrf ? rrfRanker.fusedScores(vectorOnly, afterRerank) : Collections.<String, Double> emptyMap();
		Map<String, Integer> preRrfRankByKey = rankPositions(afterRerank);
		Map<String, Integer> postRrfRankByKey = rankPositions(afterRrf);
		// topSelected is a view of the first topK entries of the fused list; for example, with
		// topK 5 and 12 chunks it holds chunks 1 to 5.
		List<ChatbotResult> topSelected = (afterRrf.size() > topK) ? afterRrf.subList(0, topK) : afterRrf;
		Set<String> selectedKeys = topSelected.stream().map(this::keyOf).collect(Collectors.toSet());

		JsonArray rows = new JsonArray();
		// Rows cover every fused chunk, not just the selected ones. A score or rank missing from a
		// map is reported as 0, so 0 means "stage not run".
		afterRrf.forEach(chunk -> rows.addObject(jRow -> {
			String k = keyOf(chunk);
			jRow.putBoolean("selected", selectedKeys.contains(k));
			jRow.putString("elementId", chunk.elementId);
			jRow.putString("content", stripBrTags(chunk.content));
			jRow.putDouble("vectorScore", round5(vectorScoreByKey.getOrDefault(k, 0.0)));
			jRow.putDouble("rerankScore", round5(rerankScoreByKey.getOrDefault(k, 0.0)));
			jRow.putInt("preRrfRank", preRrfRankByKey.getOrDefault(k, 0));
			jRow.putDouble("rrfScore", round5(rrfScoreByKey.getOrDefault(k, 0.0)));
			jRow.putInt("postRrfRank", postRrfRankByKey.getOrDefault(k, 0));
		}));

		JsonArray finalContents = new JsonArray();
		topSelected.forEach(c -> finalContents.addString(stripBrTags(c.content)));

		return new JsonObject("rows", rows, "finalContents", finalContents);
	}

	private static JsonObject emptyResult() {
		return new JsonObject("rows", new JsonArray(), "finalContents", new JsonArray());
	}

	private String keyOf(ChatbotResult chunk) {
		// Null ids become empty strings. Chunks sharing both book and element id collapse into one
		// map entry, and the later one wins.
		return (chunk.bookId == null ? "" : chunk.bookId) + "::" + (chunk.elementId == null ? "" : chunk.elementId);
	}

	private static double round5(double v) {
		// Rounds to five decimals; for example, 0.1234567 becomes 0.12346.
		return Math.round(v * 100000.0) / 100000.0;
	}

	private static String stripBrTags(String content) {
		if (content == null || content.isEmpty()) {
			return content;
		}
		// Replaces <br>, <BR/>, <br /> and similar tags, in any letter case, with a single space
		// so that words stay separated.
		return brTagPattern.matcher(content).replaceAll(" ");
	}

	private Map<String, Integer> rankPositions(List<ChatbotResult> ranked) {
		Map<String, Integer> m = new HashMap<String, Integer>();
		if (ranked == null) {
			return m;
		}
		for (int i = 0; i < ranked.size(); i++) {
			// Ranks are 1-based in list order. A later chunk with the same key overwrites the
			// earlier chunk's rank.
			m.put(keyOf(ranked.get(i)), i + 1);
		}
		return m;
	}
}
