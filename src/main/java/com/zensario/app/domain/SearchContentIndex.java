/*
 * Thin singleton wrapper around the n-gram catalog: it lists the catalog's cached search indexes,
 * and it removes one index by the id field of a given entry, ignoring a null entry.
 */
package com.zensario.app.domain;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.search.ngram.NgramCatalog;

public final class SearchContentIndex {
	
	private static final SearchContentIndex INSTANCE = new SearchContentIndex();
	
	public static SearchContentIndex getInstance() {
		return INSTANCE;
	}
	
	private SearchContentIndex() { }
	
	public static JsonArray listSearchContents() {
		return NgramCatalog.getInstance().listCachedIndexes();
	}
	
	public static void removeSearchContent(JsonObject searchContentEntry) {
		if (searchContentEntry == null)
			return;
		
		// Remove the index.
		NgramCatalog.removeIndex(searchContentEntry.getString("id"));
	}
	
}
