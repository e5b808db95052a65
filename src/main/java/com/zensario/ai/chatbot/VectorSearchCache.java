/*
 * A process-wide singleton that keeps built VectorIndex objects in an LRU cache keyed by vector
 * store id, with its size set by a preference. search builds and caches an index on a miss. evict
 * removes one entry, so the next search for that store reads its files from disk again.
 */
package com.zensario.ai.chatbot;

import com.zensario.base.domain.Preference;
import com.zensario.cache.LruCache;

import java.util.List;

public final class VectorSearchCache {
	private static final VectorSearchCache INSTANCE = new VectorSearchCache();
	public static VectorSearchCache getInstance() {
		return INSTANCE;
	}

	private final LruCache<String, VectorIndex> cache = new LruCache<String, VectorIndex>(Preference.VECTOR_STORE_CACHE_SIZE);

	private VectorSearchCache() {
	}

	final List<ChatbotResult> search(VectorStore vectorStore, float[] queryEmbedding, int topK) {
		VectorIndex index = cache.get(vectorStore.getId());
		// A miss builds the index by reading all of the store's files, and the result is cached
		// under the store id.
		if (index == null) {
			index = new VectorIndex(vectorStore);
			cache.put(vectorStore.getId(), index);
		}
		// Set bookId from vector store
		String bookId = vectorStore.getStringAttribute("R_BOOK_ID");
		List<ChatbotResult> results = index.search(queryEmbedding, topK);
		// Each result is tagged with the store's book id, which callers need to form
		// "bookId::elementId" keys.
		results.forEach(r -> r.bookId = bookId);
		return results;
	}

	public final int size() {
		return cache.size();
	}

	public final void evict(String vectorStoreId) {
		cache.remove(vectorStoreId);
	}
}
