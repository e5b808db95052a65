package com.zensario.word;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.DocumentType;
import com.zensario.book.domain.SpecialChapterBuilder;
import com.zensario.book.imports.word.DocxImporter;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.util.FileOps;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates a book from a previewed Word file: {file (the name WordFileImporter returned), title,
 * locale?}. The book gets the current user (and, with SET_ADMIN_AS_OWNER, every admin) as owner,
 * a title page and a table of contents, then the chapters read from the file; the file is deleted.
 */
public final class WordBookCreator {

	public Book create(JsonObject json) {
		String fileName = json.getString("file");
		// Only a bare file name of the temp folder is accepted, never a path.
		if (StringUtils.isBlank(fileName) || !fileName.matches("[A-Za-z0-9_.-]+") || fileName.startsWith(".")) {
			throw ErrorType.INVALID_PARAMETER.newException();
		}
		File file = Preference.IO_TEMP_DIR.getFile(fileName);
		// A missing file, or a directory, gets the same error as a bad name.
		if (!file.isFile()) {
			throw ErrorType.INVALID_PARAMETER.newException();
		}

		User currentUser = RequestContext.getUser();
		String title = StringUtils.defaultIfBlank(json.getString("title"), "Untitled");
		try {
			Book book = new Book();
			book.setTitle(title);
			book.setType(DocumentType.BOOK);
			Locale locale = json.getLocale("locale");
			// The request's locale wins, then the user's. With neither, the book's locale stays
			// null.
			if (locale == null && currentUser != null) {
				locale = currentUser.getLocale();
			}
			book.setLocale(locale);
			// The book is saved first, because the grants and chapters below refer to it.
			book.save();
			RequestContext.cacheModel(book);

			if (currentUser != null) {
				AccessControlHelper.grant(AccessControlType.BOOK_OWNER, book, currentUser);
				// Admins are added only when the creator is not an admin. The creator's own id is
				// skipped, so no second grant is made.
				if (Preference.SET_ADMIN_AS_OWNER.getBoolean() && !currentUser.isAdmin()) {
					Iterator iterator = Users.iterateUsers();
					while (iterator.hasNext()) {
						User user = (User) iterator.next();
						if (user.isAdmin() && !user.getId().equals(currentUser.getId())) {
							AccessControlHelper.grant(AccessControlType.BOOK_OWNER, book, user);
						}
					}
				}
			}

			SpecialChapterBuilder builder = new SpecialChapterBuilder(book);
			builder.addSpecialChapter("title");
			builder.addSpecialChapter("toc");

			// The book is persistent now, so the importer saves the chapters after the special ones.
			new DocxImporter().importBook(book, file, title);
			return book;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// The file is deleted on failure as well, so a failed creation cannot be retried with
			// the same file name.
			FileOps.deleteFile(file);
		}
	}
}
