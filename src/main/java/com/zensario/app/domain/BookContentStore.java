/*
 * Lists and deletes stored search-content files of books. listContents keeps the books visible to
 * the request's user whose type supports search content. For each such book it reads application
 * preferences for plain content, content including hidden items and each time-tag publishing;
 * their values name files in the content directory. It returns those entries newest first.
 * deleteContent works in the other direction for one entry: it removes the named file and then the
 * preference that pointed at it.
 */
package com.zensario.app.domain;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.PreferenceType;
import com.zensario.base.domain.UserPreference;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.util.FileOps;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class BookContentStore {
	
	private static final BookContentStore INSTANCE = new BookContentStore();
	
	public static BookContentStore getInstance() {
		return INSTANCE;
	}
	
	private BookContentStore() { }
	
	public final JsonArray listContents() {
		// Step 1: Check content store existence.
		File contentDir;
		// A missing directory means there is no content, so no books or preferences are queried.
		if (!(contentDir = Preference.DB_DIR.getDirectory("content")).exists())
			return new JsonArray();
		
		// Step 2: Find book information for search content.
		List<Book> books = BookUtils.listBooksSortedByTitle(RequestContext.getUser())
				.stream().filter(book -> book.getType().isSupportSearchContent())
				.collect(Collectors.toList());
		
		// Step 3: Find time tag information for search content.
		Map<String, List<Publishing>> bookTimeTags = new HashMap<>();
		if (!books.isEmpty()) {
			// Time tags for all the books are fetched in one query and grouped by book id, so the
			// per-book loop below needs no further queries.
			ModelQueries.forEach(Publishing.class, condition -> {
				condition.addInValues("R_BOOK_ID", books);
				condition.addEqual("R_TYPE", PublishingType.TIME_TAG);
			}, publishing -> {
				bookTimeTags.computeIfAbsent(publishing.getBookId(), id -> new ArrayList<>()).add(publishing);
			});
		}
		
		// Step 4: Index the content store files by name.
		Map<String, File> contentFiles = new HashMap<>(); File[] files;
		// listFiles returns null when the directory cannot be read; then no preference can match,
		// and the result is empty.
		if ((files = contentDir.listFiles()) != null) {
			for (File file : files) {
				if (file.isFile())
					contentFiles.put(file.getName(), file);
			}
		}
		
		List<JsonObject> contentEntries = new ArrayList<>();
		for (Book book : books) {
			// Keys are the book id plus _content or _content_include_hide, and for tags the
			// publishing id plus _content; deleteContent rebuilds the same keys from the entry's
			// type.
			addContentEntry(contentEntries, contentFiles, book, String.format("%s_content", book.getId()), "ALWAYS_PRESENT", null);
			addContentEntry(contentEntries, contentFiles, book, String.format("%s_content_include_hide", book.getId()), "INCLUDE_HIDE", null);
			
			List<Publishing> publishings;
			if ((publishings = bookTimeTags.get(book.getId())) != null) {
				for (Publishing publishing : publishings)
					addContentEntry(contentEntries, contentFiles, book, String.format("%s_content", publishing.getId()), "TAG", publishing);
			}
		}
		// Sorted by file modification time, descending, so a file changed at 2000 ms comes before
		// one changed at 1000 ms.
		contentEntries.sort(Comparator.comparingLong((JsonObject content) -> content.getLong("createTime")).reversed());
		return new JsonArray(contentEntries);
	}
	
	/**
	 * Adds an entry only when the preference is saved, its value is non-blank and a regular file
	 * with exactly that name is in the content directory; a preference whose file is gone adds
	 * nothing.
	 */
	private static void addContentEntry(List<JsonObject> contentEntries, Map<String, File> contentFiles, 
			Book book, String prefKey, String type, Publishing publishing) { UserPreference pref;
		if (!(pref = new UserPreference(prefKey, PreferenceType.APPLICATION)).isSaved())
			return;
		
		String id;
		if (StringUtils.isBlank(id = pref.getValue()))
			return;
		
		File file;
		if ((file = contentFiles.get(id)) == null)
			return;
		
		JsonObject contentEntry = new JsonObject();
		contentEntry.putString("id", id);
		contentEntry.putString("bookId", book.getId());
		contentEntry.putString("name", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
		contentEntry.putString("type", type);
		// Only tag entries carry publishingId, which deleteContent needs to rebuild the tag's
		// preference key.
		if ("TAG".equals(type) && publishing != null) {
			contentEntry.putString("publishingId", publishing.getId());
			contentEntry.putString("tagName", publishing.getDisplayName());
		}
		// createTime is the file's last-modified time, which File reports as 0 when it cannot be
		// read, rather than a stored creation date.
		contentEntry.putLong("createTime", file.lastModified());
		contentEntry.putLong("size", file.length());
		contentEntries.add(contentEntry);
	}
	
	/**
	 * Both id and bookId must be non-blank. The id is resolved against the absolute, normalized
	 * content directory and must land strictly inside it, so an id such as ../x or . deletes
	 * nothing.
	 */
	public static void deleteContent(JsonObject contentEntry) {
		// Step 1: Find target information.
		String id = contentEntry.getString("id");
		String type = contentEntry.getString("type");
		String bookId = contentEntry.getString("bookId");
		if (StringUtils.isBlank(id) || StringUtils.isBlank(bookId))
			return;
		
		// Step 2: Check target existence.
		File contentDir;
		if (!(contentDir = Preference.DB_DIR.getDirectory("content")).exists())
			return;
		
		// Step 3: Delete target
		Path basePath = contentDir.toPath().toAbsolutePath().normalize();
		Path filePath = basePath.resolve(id).normalize();
		if (!filePath.startsWith(basePath) || filePath.equals(basePath))
			return;
		File file = filePath.toFile();
		// The file is deleted first. A TAG entry with no publishingId, or an entry of unknown
		// type, loses only its file and keeps its preference.
		FileOps.deleteFile(file);
		if ("TAG".equals(type)) { String publishingId;
			if (StringUtils.isBlank(publishingId = contentEntry.getString("publishingId")))
				return;
			
			// Delete the preference.
			new UserPreference(String.format("%s_content", publishingId), PreferenceType.APPLICATION).delete();
		} else if ("ALWAYS_PRESENT".equals(type)) {
			// Delete the preference.
			new UserPreference(String.format("%s_content", bookId), PreferenceType.APPLICATION).delete();
		} else if ("INCLUDE_HIDE".equals(type)) {
			// Delete the preference.
			new UserPreference(String.format("%s_content_include_hide", bookId), PreferenceType.APPLICATION).delete();
		}
	}
	
}
