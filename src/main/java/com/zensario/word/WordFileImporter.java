package com.zensario.word;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.imports.word.DocxImporter;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

import java.io.File;
import java.util.List;

/**
 * The preview of a Word file read for a new book: the uploaded file's name (kept in the temp
 * folder, so the book can be created from it later) and the chapters the importer found, each
 * with its elements.
 */
public final class WordFileImporter {

	private final File file;
	private final DocxImporter importer;

	public WordFileImporter(File file, DocxImporter importer) {
		this.file = file;
		this.importer = importer;
	}

	public JsonObject run() {
		JsonObject json = new JsonObject();
		// Only the name is returned, not the path. WordBookCreator looks it up in the temp folder
		// and accepts only a bare name.
		json.putString("file", file.getName());
		JsonArray chaptersJson = new JsonArray();
		List<Chapter> chapters = importer.getChapters();
		for (int i = 0; i < chapters.size(); i++) {
			// Chapters use the simple JSON form and their elements the view form.
			JsonObject chapterJson = chapters.get(i).toJson(JsonMode.SIMPLE);
			JsonArray elementsJson = new JsonArray();
			// Elements are looked up by the chapter's position, so the indices must follow the
			// order of getChapters.
			for (ChapterElement element : importer.getElements(i)) {
				elementsJson.addValue(element.toJson(JsonMode.VIEW));
			}
			chapterJson.putValue("elements", elementsJson);
			chaptersJson.addValue(chapterJson);
		}
		json.putValue("chapters", chaptersJson);
		return json;
	}
}
