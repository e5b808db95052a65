/*
 * A persistent record linking a book to an AI model, whose embeddings live on disk in one JSON
 * file per chapter. find looks up the record for a book and model pair, and loadEmbeddings reads
 * one chapter's file into a map from hash to embedding. getModel loads the AIModel lazily and
 * caches it; getDirectory and toJson both go through it. getDirectory builds the same path as
 * storagePath without the chapter file name.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AIModel;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.model.ModelQueries;
import com.zensario.model.Model;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VectorStore extends Model {
	private AIModel aiModel;

	public static VectorStore find(Book book, AIModel model) {
		return ModelQueries.findOne(VectorStore.class, c -> {
			c.addEqual("R_BOOK_ID", book.getId());
			c.addEqual("R_AI_MODEL_ID", model.getId());
		});
	}

	public static String storagePath(AIModel model, Book book, Chapter chapter) {
		String bookId = book.getId();
		// For example, book id "ab12", model name "text:v1" and chapter "c1" give
		// "/vector_store/ab/ab12/text-v1/c1.json". Every colon in the path becomes a hyphen, and
		// the book id needs at least two characters for substring.
		return String.format("/vector_store/%s/%s/%s/%s.json", bookId.substring(0, 2), bookId, model.getModelName(), chapter.getId()).replace(":", "-");
	}

	public static Map<String, JsonArray> loadEmbeddings(AIModel aiModel, Book book, Chapter chapter) {
		File file = Preference.DB_DIR.getFile(storagePath(aiModel, book, chapter));
		Map<String, JsonArray> results = new HashMap<String, JsonArray>();
		// A missing file gives an empty map.
		if (file.exists()) {
			JsonArray jArray = new JsonParser(file).parseArray();
			jArray.forEachObject(j -> {
				JsonArray embedding = j.getArray("embedding");
				// Objects without an embedding are skipped, and a duplicate hash keeps the last
				// embedding read.
				if (embedding != null && !embedding.isEmpty()) {
					results.put(j.getString("hash"), embedding);
				}
			});
		}
		return results;
	}

	public AIModel getModel() {
		// Only a non-null lookup is cached; a null result is looked up again on the next call.
		if (aiModel == null) {
			aiModel = ModelQueries.findById(AIModel.class, getStringAttribute("R_AI_MODEL_ID"));
		}
		return aiModel;
	}

	public File getDirectory() {
		AIModel aiModel = getModel();
		// With no model there is no directory, and VectorIndex then stays empty.
		if (aiModel == null) {
			return null;
		}
		String bookId = getStringAttribute("R_BOOK_ID");
		return Preference.DB_DIR.getDirectory(String.format("/vector_store/%s/%s/%s", bookId.substring(0, 2), bookId, aiModel.getModelName()).replace(":", "-"));
	}

	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject result = new JsonObject("id", getId());
		Book book = BookUtils.findBookById(getStringAttribute("R_BOOK_ID"));
		// The book fields are added only when the book id resolves to a book.
		if (book != null) {
			result.putString("bookId", book.getId());
			result.putEnum("type", book.getType());
			result.putString("title", book.formatTitle(new TextMode[] { TextMode.PLAIN_TITLE, TextMode.HTML_MD }));
		}
		AIModel aiModel = getModel();
		if (aiModel != null) {
			result.putString("model", aiModel.getModelName());
		}
		result.putLong("createTime", getCreateTimeInMillis());
		result.putLong("updateTime", getUpdateTimeInMillis());
		return result;
	}

	@Override
	public String toString() {
		// Formatted as store id, book id and model id, separated by slashes.
		return String.format("%s/%s/%s", getId(), getStringAttribute("R_BOOK_ID"), getStringAttribute("R_AI_MODEL_ID"));
	}
}
