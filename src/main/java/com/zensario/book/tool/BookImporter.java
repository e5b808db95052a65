/*
 * Reads books from exported XML. parseBook builds them in memory with their XML ids. importBook
 * saves them as new records with chapters or visual pages, labels, owner access and, for blogs,
 * categories. Every book read records a mapping from its XML id to a book id in the shared import
 * helper, and finish applies the collected mappings after all files are done. checkLicense parses
 * the same files without saving, to count books against the book quota. The image importer given
 * by setContext is handed to the chapter and page importers created here, so it is set before
 * parseBook or importBook.
 */
package com.zensario.book.tool;

import com.zensario.AppType;
import com.zensario.api.domain.Label;
import com.zensario.api.domain.LabelManager;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.User;
import com.zensario.base.license.InvalidLicenseType;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.DocumentType;
import com.zensario.model.AccessControlHelper;
import com.zensario.quota.LicenseQuota;
import com.zensario.task.domain.Todo;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BookImporter {

	private static final Logger log = Logger.getLogger(BookImporter.class.getName());

	/**
	 * Shared helper that gathers id mappings and added books across every file imported by this
	 * instance. It is also handed to the chapter, page and category importers.
	 */
	private final com.zensario.book.imports.BookImporter importer = new com.zensario.book.imports.BookImporter();

	private ImageImporter context;
	/**
	 * Book read most recently by importBook. After the loop over book elements, it decides whether
	 * categories are imported.
	 */
	private Book currentBook;

	public final void setContext (final ImageImporter context) {
		this.context = context;
	}

	/**
	 * Each iteration overwrites the result, so only the last book element is kept: a document with
	 * two books returns the second one with its chapters. With no book element, an empty new Book
	 * is returned.
	 */
	public final Book parseBook(final String xmlContent) {
		Book sampleBook = new Book();
		InputStream is = null;
		try {
			is = IOUtils.toInputStream(xmlContent, StandardCharsets.UTF_8);
			final Document doc = AppUtils.pageHelper.parse(is);
			final NodeList bookList = doc.getElementsByTagName("book");
			final ChapterImporter chapterImporter = new ChapterImporter(this.importer, this.context);
			for (int j = 0; j < bookList.getLength(); j++) {
				Element element = (Element) bookList.item(j);
				sampleBook = this.readBook(element, true);
				sampleBook.setChapters(chapterImporter.parseChapters(element));
			}
		} finally {
			AppUtils.textHelper.closeQuietly(is);
		}
		return sampleBook;
	}

	/**
	 * Each book element in each file counts once. readBook runs without keeping ids but still
	 * records a mapping for every book. With zero books the quota and role checks are skipped and
	 * NULL is returned, which the import job treats as success. The quota check comes first, so a
	 * user who both lacks the book role and exceeds the quota gets EXCEED_BOOK_LIMIT.
	 */
	public final InvalidLicenseType checkLicense(final File[] files, final User user) {
		int bookCount = 0;
		for (final File file : files) {
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				Document doc = AppUtils.pageHelper.parse(is);
				NodeList bookList = doc.getElementsByTagName("book");
				for (int j = 0; j < bookList.getLength(); j++) {
					Element element = (Element) bookList.item(j);
					this.readBook(element, false);
					bookCount++;
				}
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			} finally {
				AppUtils.textHelper.closeQuietly(is);
			}
		}

		if (bookCount > 0) {
			final LicenseQuota quota = LicenseQuota.forApp(AppType.BOOK);
			if (!quota.hasCapacityFor(bookCount)) {
				return InvalidLicenseType.EXCEED_BOOK_LIMIT;
			}
			if (!user.isBookUser()) {
				return InvalidLicenseType.ROLE_NOT_EXISTS;
			}
		}
		return InvalidLicenseType.NULL;
	}

	public final void importBook(final File file) {
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
			final Document doc = AppUtils.pageHelper.parse(is);
			final NodeList bookList = doc.getElementsByTagName("book");
			ChapterImporter chapterImporter = null;
			PageImporter pageImporter = null;
			// Reset so that a book from an earlier file cannot trigger the category import for
			// this file.
			this.currentBook = null;
			for (int j = 0; j < bookList.getLength(); j++) {
				Element element = (Element) bookList.item(j);
				this.currentBook = this.readBook(element, false);
				// The book is saved before the mapping below is recorded, so the mapping uses the
				// id the book holds after saving, not the id from the XML.
				this.currentBook.save();
				this.importer.addBook(currentBook);
				RequestContext.cacheModel(this.currentBook);
				this.importer.putMapping(element.getAttribute("id"), currentBook.getId());
				log.fine("book: " + currentBook.getTitle() + " " + currentBook.getId() + " is imported.");

				String tags = currentBook.getStringAttribute("R_TAGS");
				final LabelManager labelManager = LabelManager.getInstance();
				// labels come from the tags attribute if present, otherwise from the <labels> element
				if (StringUtils.isNotBlank(tags)) {
					// The pattern splits on runs of commas, pipes, semicolons, whitespace and plus
					// signs, so "a, b;c" yields a, b and c. Any name not yet known becomes a new
					// label.
					for(String tag : tags.split("[,|;\\s+]+")) {
						Label label = labelManager.findLabelByName(tag);
						if (label == null) {
							label = new Label();
							label.setName(tag);
							labelManager.addLabel(label);
						}
						labelManager.toggleBookLabel(label, this.currentBook);
					}
				} else {
					final NodeList labels = element.getElementsByTagName("labels");
					if (labels.getLength() > 0) {
						final NodeList items = ((Element)labels.item(0)).getElementsByTagName("label");
						for (int i = 0; i < items.getLength(); i++) {
							final Element labelElement = (Element)items.item(i);
							// A label is matched by its exported id first, then by name. It is
							// created, with its exported color, only when neither matches.
							Label label = labelManager.getLabel(labelElement.getAttribute("id"));
							if (label == null) {
								final String name = labelElement.getAttribute("name");
								label = labelManager.findLabelByName(name);
								if (label == null) {
									label = new Label();
									label.setName(name);
									label.setColor(labelElement.getAttribute("color"));
									labelManager.addLabel(label);
								}
							}
							labelManager.toggleBookLabel(label, this.currentBook);
						}
					}
				}

				AccessControlHelper.grant(AccessControlType.BOOK_OWNER, this.currentBook);
				// Visual books get pages and all others get chapters. Each importer is created
				// once per file and reused for later books in that file.
				if (this.currentBook.isVisual()) {
					if (pageImporter == null) {
						pageImporter = new PageImporter(this.importer, this.context);
					}
					pageImporter.importPages(this.currentBook, element);
				} else {
					if (chapterImporter == null) {
						chapterImporter = new ChapterImporter(this.importer, this.context);
					}
					chapterImporter.importChapters(this.currentBook, element);

					ChapterElementHelper.forEachElement(
							condition -> {
								condition.addEqual("R_TYPE", "proofreading");
								condition.addInSubquery(
										"R_CHAPTER_ID",
										"R_ID",
										"R_CHAPTER",
										subCondition -> {
											subCondition.addEqual("R_BOOK_ID", currentBook.getId());
										});
							},
							Todo::createOrUpdateForElement);
				}
			}

			// Uses only the last book in the file; a file without book elements imports no
			// categories.
			if (this.currentBook != null && this.currentBook.isBlog()) {
				new CategoryImporter(this.importer).importCategories(this.currentBook, doc);
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} finally {
			AppUtils.textHelper.closeQuietly(is);
		}
	}

	/**
	 * Copies known property names onto a new Book and ignores unknown names. Values undo the
	 * exporter's encoding: the __new_line__ marker becomes a line break, then XML entities are
	 * unescaped. importBook records the id mapping again once the book is saved.
	 */
	private Book readBook(Element element, boolean keepId) {
		final Book book = new Book();
		if (keepId) {
			book.setId(element.getAttribute("id"));
		}
		final Element properties = (Element)element.getElementsByTagName("properties").item(0);
		final NodeList property = properties.getElementsByTagName("property");
		for (int i = 0; i < property.getLength(); i++) {
			Element e = (Element) property.item(i);
			String name = e.getAttribute("name");
			String value = e.getAttribute("value").replace("__new_line__", "\n");
			value = StringEscapeUtils.unescapeXml(value);

			switch(name) {
				case "title":
					book.setTitle(value);
					break;
				case "subtitle":
					book.setSubtitle(value);
					break;
				case "edition":
					book.setEdition(value);
					break;
				case "author":
					book.setAuthor(value);
					break;
				case "subject":
					book.setSubject(value);
					break;
				case "keywords":
					book.setKeywords(value);
					break;
				case "parameters":
					book.setParameters(value);
					break;
				case "type":
					// valueOf throws for a name that DocumentType does not declare, which aborts
					// the import of this file.
					book.setType(DocumentType.valueOf(value));
					break;
				case "locale":
					if (value != null) {
						// A value such as en_US splits at the first underscore into language en
						// and country US. A value like zh_Hant_TW would give country Hant_TW. A
						// value without an underscore sets the language only.
						final int pos = value.indexOf("_");
						if (pos == -1) {
							book.setLocale(new Locale(value));
						} else {
							book.setLocale(new Locale(value.substring(0, pos), value.substring(pos + 1)));
						}
					}
					break;
				case "tags":
					if (StringUtils.isNotBlank(value)) {
						book.setAttribute("R_TAGS", value);
					}
					break;
				case "config":
					book.setConfigValue(value);
					break;
				case "creator":
					book.setCreator(value);
					break;
				case "create_time":
					// Times are epoch milliseconds as written by the exporter. A non-numeric value
					// throws NumberFormatException.
					book.setCreateTime(new Timestamp(Long.parseLong(value)));
					break;
				case "update_time":
					book.setUpdateTime(new Timestamp(Long.parseLong(value)));
					break;
			}
		}
		this.importer.putMapping(element.getAttribute("id"), book.getId());
		return book;
	}

	/**
	 * Applies the id mappings collected over all imported files. It is meant to be called once,
	 * after the last importBook.
	 */
	public final void finish() {
		this.importer.applyMappings();
	}
}
