/*
 * Loads every JSON file in a vector store's directory into in-memory entries when the index is
 * built. search then scores each entry against a query embedding by cosine similarity and returns
 * the top matches. A missing directory or an unlistable directory leaves the index with no
 * entries.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.AiUtils;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

final class VectorIndex {
	private final List<VectorEntry> entries = new ArrayList<VectorEntry>();

	VectorIndex(VectorStore vectorStore) {
		File dir = vectorStore.getDirectory();
		// no directory when the store's AI model is missing
		if (dir == null || !dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Only regular files directly in the directory with a ".json" suffix are read;
			// subdirectories are not searched.
			if (file.isFile() && file.getName().endsWith(".json")) {
				JsonArray jArray = new JsonParser(file).parseArray();
				jArray.forEachObject(j -> {
					float[] embedding = AiUtils.parseEmbedding(j.getArray("embedding"));
					// Objects whose embedding does not parse, or that have no elements, are
					// skipped. For the rest, only the first element id is kept.
					if (embedding != null) {
						JsonArray elementIds = j.getArray("elements");
						if (elementIds != null && !elementIds.isEmpty()) {
							entries.add(new VectorEntry(elementIds.getItems().get(0).toString(), j.getString("content"), embedding));
						}
					}
				});
			}
		}
	}

	final List<ChatbotResult> search(float[] queryEmbedding, int topK) {
		// Each entry is scored independently, so a parallel stream can be used over the list that
		// the constructor filled.
		List<ChatbotResult> scored = entries.parallelStream().map(e -> new ChatbotResult(e.elementId, e.content, cosineSimilarity(queryEmbedding, e.embedding))).collect(Collectors.toList());
		return AiUtils.topMatches(scored, topK);
	}

	private static float cosineSimilarity(float[] a, float[] b) {
		// Missing, empty or differently sized vectors score 0 instead of throwing.
		if (a == null || a.length == 0 || b == null || b.length == 0 || a.length != b.length) {
			return 0f;
		}
		float dot = 0f, normA = 0f, normB = 0f;
		for (int i = 0; i < a.length; i++) {
			dot += a[i] * b[i];
			normA += a[i] * a[i];
			normB += b[i] * b[i];
		}
		// For example, a=(1,0) and b=(1,1) give a dot product of 1 and a denominator of 1×√2, so
		// the result is about 0.7071.
		double denom = Math.sqrt(normA) * Math.sqrt(normB);
		return (float) (dot / denom);
	}
}
