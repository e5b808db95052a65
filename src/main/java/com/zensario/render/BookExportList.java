/*
 * Builds the JSON list of downloadable files for a book. It adds one entry for each export format
 * (PDF, EPUB, HTML, Word) that the book does not disable and that has a stored export. After those
 * come the uploads attached to the book through a BOOK_FILE access-control record. Format exports
 * are serialized in simple mode; uploads are serialized in list mode and given a download link.
 */
package com.zensario.render;

import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Upload;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.ExportType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

public final class BookExportList
{
	public JsonArray listExports(BookHolder holder)
	{
		JsonArray exportsJson = new JsonArray();
		String sourceId = holder.getSourceId();
		Book book = holder.getBook();

		if (!book.isPdfDownloadDisabled())
		{
			ExportFile exportFile = ExportFile.findByReferenceAndType(
				sourceId, ExportType.PDF);
			addExport(exportsJson, exportFile);
		}

		if (!book.isEpubDownloadDisabled())
		{
			ExportFile exportFile = ExportFile.findByReferenceAndType(
				sourceId, ExportType.EPUB);
			addExport(exportsJson, exportFile);
		}

		if (!book.isHtmlDownloadDisabled())
		{
			ExportFile exportFile = ExportFile.findByReferenceAndType(
				sourceId, ExportType.HTML);
			addExport(exportsJson, exportFile);
		}

		if (!book.isWordDownloadDisabled())
		{
			ExportFile exportFile = ExportFile.findByReferenceAndType(
				sourceId, ExportType.WORD);
			addExport(exportsJson, exportFile);
		}

		String bookId = book.getId();

		// Keeps only uploads matched through the R_ACCESS_CONTROL subquery filtered to this book
		// as accessor and type BOOK_FILE; they are appended after the format exports.
		ModelQueries.forEach(Upload.class, condition ->
		{
			condition.addInSubquery("R_ID", "R_SUBJECT", "R_ACCESS_CONTROL",
				scoped ->
				{
					scoped.addEqual("R_ACCESSOR", bookId);
					scoped.addEqual("R_TYPE", AccessControlType.BOOK_FILE);
				});
		}, upload ->
		{
			JsonObject json = upload.toJson(JsonMode.LIST);
			// For book id b1 and upload id u7 this gives /r/book_file/download_file/b1/u7.
			String link = String.format("/r/book_file/download_file/%s/%s",
				bookId, upload.getId());
			json.putString("link", link);
			exportsJson.addValue(json);
		});

		return exportsJson;
	}

	private static void addExport(JsonArray exportsJson, ExportFile exportFile)
	{
		// A format with no stored export file is skipped, so it is simply absent from the list.
		if (exportFile != null)
		{
			JsonObject json = exportFile.toJson(JsonMode.SIMPLE);
			exportsJson.addValue(json);
		}
	}
}
