/*
 * Prunes a book's export files. load() maps the ids of the book, its chapters and its publishings
 * to their models and fetches every ExportFile whose reference is one of them; cleanUp() needs
 * that state, so load must run first. cleanUp walks the files newest first, keeps the newest
 * book-level file of each export type, leaves publishing exports alone and deletes both the stored
 * file and the row for everything else.
 */
package com.zensario.analytics.domain;

import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.util.FileOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExportFileCleaner {
	private final Book book;
	private final Map<String, Model> modelsById = new HashMap<>();

	private List<ExportFile> exportFiles;

	public ExportFileCleaner(final Book book) {
		this.book = book;
	}

	public final List<ExportFile> getExportFiles() {
		return exportFiles;
	}

	/**
	 * References not found among the loaded models, including every reference when load has not
	 * run, fall back to NONE.
	 */
	public final BuildFileType typeOf(ExportFile exportFile) {
		Model model = modelsById.get(exportFile.getReference());
		if (model instanceof Book) {
			return BuildFileType.BOOK;
		}
		if (model instanceof Chapter) {
			return BuildFileType.CHAPTER;
		}
		if (model instanceof Publishing) {
			return BuildFileType.PUBLISHING;
		}
		return BuildFileType.NONE;
	}

	public final boolean isNotPublishing(ExportFile exportFile) {
		return !(modelsById.get(exportFile.getReference()) instanceof Publishing);
	}

	public final ExportFileCleaner load() {
		List<Chapter> chapters = book.getChapters();
		List<Publishing> publishings = PublishingLookup.findAllByBook(book);

		// Sized for exactly the book, each chapter and each publishing.
		String[] ids = new String[1 + chapters.size() + publishings.size()];
		modelsById.put(book.getId(), book);
		int i = 0;
		ids[i++] = book.getId();

		// 章节
		for (Model e : chapters) {
			ids[i++] = e.getId();
			modelsById.put(e.getId(), e);
		}

		// 出版
		for (Publishing publishing : publishings) {
			ids[i++] = publishing.getId();
			modelsById.put(publishing.getId(), publishing);
		}

		this.exportFiles = ModelQueries.findAll(ExportFile.class, (q) -> {
			q.addInValues("REFERENCE", ids);
		});
		return this;
	}

	public final int cleanUp() {
		// 按创建时间倒序排序
		List<ExportFile> sortedExportFiles = new ArrayList<>(exportFiles);
		sortedExportFiles.sort((f1, f2) -> {
			return f2.getCreateTime().compareTo(f1.getCreateTime());
		});

		// Example: three book exports of one type plus one chapter export delete the two older
		// book files and the chapter file, returning 3.
		Set<ExportType> containsBookTypes = new HashSet<>();

		int deletedCount = 0;
		for (ExportFile file : sortedExportFiles) {

			if (isNotPublishing(file)) {

				if (typeOf(file) == BuildFileType.BOOK) {

					if (!containsBookTypes.contains(file.getType())) {
						containsBookTypes.add(file.getType());
						continue;
					}
				}

				FileOps.deleteFile(file.getFile());
				file.delete();
				deletedCount++;
			}
		}

		return deletedCount;
	}
}
