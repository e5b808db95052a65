/*
 * Serves the chapter form and the create, save, copy and removal actions on a book's chapters.
 * Most actions are guarded by @AccessControl2 with BookAccessHandler for the writer role and book
 * ownership, and the transactional ones change chapters, chapter order and book config in one
 * transaction. save turns a flat JSON form into chapter fields plus a freshly built config object
 * and validates the alias against the book. For a new chapter, save then places it in the book's
 * chapter order, either by an explicit position or by its kind. remove refuses a chapter that has
 * referenced chapters, and confirmRemoveWithReferenced and removeWithReferenced handle that case.
 */
package com.zensario.book.controller;

import com.zensario.AppType;
import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.license.InvalidLicenseType;
import com.zensario.base.license.MethodDescription;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.messages.TranslationMap;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.AliasValidator;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookQuota;
import com.zensario.book.domain.BookTreeBuilder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterDivision;
import com.zensario.book.domain.ChapterJsonBuilder;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.domain.DocumentType;
import com.zensario.book.domain.SectionView;
import com.zensario.book.domain.SpecialChapterBuilder;
import com.zensario.book.domain.event.ChapterEventPublisher;
import com.zensario.book.imports.BookImporter;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Model;
import com.zensario.quota.LicenseQuota;
import com.zensario.util.AppUtils;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class ChapterController extends BaseController {

	private static final Logger logger = Logger.getLogger(ChapterController.class.getName());

	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	@MethodDescription(description = "book")
	public ViewResult create(Book book) {
		// Reuses the edit view with no chapter, so the form gets the book's chapter select tree
		// instead of chapter data.
		return update(book, null);
	}

	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	@MethodDescription(description = "book")
	public ViewResult update(Book book, Chapter chapter) {
		JsonObject data = new JsonObject();
		data.putValue("book", book.toJson(JsonMode.SIMPLE));
		if (chapter != null) {
			data.putValue("chapter", chapter.toJson(JsonMode.FORM));
		} else {
			data.putValue("chapters", new BookTreeBuilder().toSelectTree(book));
		}
		data.putValue("types", ChapterDivision.all());
		data.putValue("sections", SectionView.options());
		return new ViewResult("ChapterForm", data);
	}

	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	@Transactional
	@MethodDescription(description = "book")
	public JsonObject save(Book book, JsonObject input) {
		String id = input.getString("id");
		// No id means a new, unsaved chapter. An unknown id gives 404, and a chapter whose
		// R_BOOK_ID belongs to another book gives 401, so this book's route cannot edit another
		// book's chapter.
		Chapter chapter = id == null ? new Chapter() : Chapter.findById(id);
		if (chapter == null) {
			throw ErrorType.ERROR_404.newException();
		}
		if (id != null && !book.getId().equals(chapter.getStringAttribute("R_BOOK_ID"))) {
			throw ErrorType.ERROR_401.newException();
		}
		chapter.setTitle(input.getString("title"));
		// A missing type string, or one that names no ChapterType constant, makes valueOf throw
		// before anything is saved.
		chapter.setType(ChapterType.valueOf(input.getString("type")));
		chapter.setSubtitle(input.getString("subtitle"));
		chapter.setAuthor(input.getString("author"));
		chapter.setSubject(input.getString("subject"));
		chapter.setAlias(input.getString("alias"));
		// alwaysTop is kept only for plain CHAPTER types; any other type is reset to 0 even if the
		// form sends the flag.
		if (chapter.getType() == ChapterType.CHAPTER && input.isTrue("alwaysTop")) {
			chapter.setAlwaysTop(1);
		} else {
			chapter.setAlwaysTop(0);
		}
		String value;
		// The config is rebuilt from the form on every save: options that are blank, false or
		// absent are simply not put into the object handed to setConfigObject.
		JsonObject config = new JsonObject();
		if (StringUtils.isNotBlank(value = input.getString("sectionView"))) {
			config.putString("section_view", value);
		}
		if (StringUtils.isNotBlank(value = input.getString("themeColor"))) {
			config.putString("theme_color", value);
		}
		if (StringUtils.isNotBlank(value = input.getString("icon"))) {
			config.putString("icon", value);
		}
		// Excluded export types are joined and lowercased, so ["PDF","Epub"] becomes "pdf,epub";
		// an empty list writes no key.
		String[] exclude = JsonConverter.toStringArray(input.getArray("exclude"));
		if (exclude.length > 0) {
			config.putString("export_exclude", StringUtils.join(exclude, ",").toLowerCase());
		}
		if (chapter.getType() == ChapterType.PART) {
			if (input.isTrue("renumbered")) {
				config.putString("renumbered", "true");
			}
			if (input.isTrue("appendixPart")) {
				config.putString("appendix_part", "true");
			}
		}
		// Every level except the literal "NONE" is stored, so "NONE" leaves the key out.
		String level = input.getString("hideTocLevel");
		if (!"NONE".equals(level)) {
			config.putString("hide_toc_level", level);
		}
		if (input.isTrue("editDisabled")) {
			config.putString("edit_disabled", "true");
		}
		if (input.isTrue("hideChapterToc")) {
			config.putString("hide_chapter_toc", "true");
		}
		if (input.isTrue("excludeFromSearch")) {
			config.putString("exclude_from_search", "true");
		}
		if (input.isTrue("excludeFromNumbering")) {
			config.putString("exclude_from_numbering", "true");
		}
		if (StringUtils.isNotBlank(value = input.getString("externalUrl"))) {
			config.putString("external_url", value);
		}
		chapter.setConfigObject(config);
		TranslationMap errors = new TranslationMap();
		// An alias error stops the whole save: nothing is written, and the translated alias
		// message is returned instead.
		new AliasValidator(book).validate(errors, chapter);
		if (errors.isEmpty()) {
			if (chapter.isPersistent()) {
				chapter.save();
			} else {
				new SpecialChapterBuilder(book).addChapter(chapter);
				List<Chapter> chapters = book.getChapters();
				if (!chapters.isEmpty()) {
					String beforeId = input.getString("position");
					// oldSize counts the list with the new chapter in it. After the removal below,
					// the list is one shorter, and the size check at the end uses this to tell
					// whether any branch put the chapter back.
					int oldSize = chapters.size();
					// take the new chapter out so it can be placed by its position
					for (Iterator<Chapter> ite = chapters.iterator(); ite.hasNext();) {
						Chapter existed = ite.next();
						if (existed.getId().equals(chapter.getId())) {
							ite.remove();
							break;
						}
					}
					// With a position id, the chapter goes right after the chapter that has that
					// id. Example: [A,B,C] plus new N gives oldSize 4; removing N leaves [A,B,C];
					// position B inserts at index 2, giving [A,B,N,C].
					if (!StringUtils.isBlank(beforeId)) {
						for (int i = 0; i < oldSize - 1; i++) {
							Chapter m = chapters.get(i);
							if (m.getId().equals(beforeId)) {
								chapters.add(i + 1, chapter);
								break;
							}
						}
					} else {
						// Without a position, the kind decides. A title goes first, and front
						// matter goes before the first chapter that is not front matter. An
						// appendix goes before the first non-appendix chapter after an appendix,
						// and a main chapter goes before the first back-matter chapter.
						if (chapter.getType() == ChapterType.TITLE) {
							chapters.add(0, chapter);
						} else if (chapter.isFrontMatter()) {
							for (int i = 0; i < oldSize - 1; i++) {
								Chapter m = chapters.get(i);
								if (!m.isFrontMatter()) {
									chapters.add(i, chapter);
									break;
								}
							}
						} else if (chapter.getType() == ChapterType.APPENDIX) {
							// foundAppendix marks that a run of appendices has started, so the
							// chapter lands after the last appendix of the first run; with no
							// appendix, nothing is inserted here.
							boolean foundAppendix = false;
							for (int i = 0; i < oldSize - 1; i++) {
								Chapter m = chapters.get(i);
								if (foundAppendix && m.getType() != ChapterType.APPENDIX) {
									chapters.add(i, chapter);
									break;
								}
								if (m.getType() == ChapterType.APPENDIX) {
									foundAppendix = true;
								}
							}
						} else if (chapter.isMain()) {
							for (int i = 0; i < oldSize - 1; i++) {
								Chapter m = chapters.get(i);
								if (m.isBackMatter()) {
									chapters.add(i, chapter);
									break;
								}
							}
						}
					}
					// If no branch inserted the chapter, the list still has oldSize - 1 entries,
					// so the chapter is appended at the end; an unknown position id on [A,B,C]
					// gives [A,B,C,N].
					if (oldSize != chapters.size()) {
						chapters.add(chapter);
					}
					book.updateChapterOrder(chapters);
				}
				// The create event is published only for new chapters; saving a persistent chapter
				// publishes none here.
				new ChapterEventPublisher().publish(chapter, EventType.CHAPTER_CREATE);
			}

			// default_chapter_id is written only when it changes. It is set to this chapter when
			// asked, and cleared only if it currently points at this chapter, so saving another
			// chapter without the flag leaves the default alone.
			if (input.isTrue("defaultChapter")) {
				String oldDefaultChapterId = book.getConfigString("default_chapter_id", null);
				if (oldDefaultChapterId == null || !oldDefaultChapterId.equals(chapter.getId())) {
					book.setConfig("default_chapter_id", chapter.getId());
					book.save();
				}
			} else {
				String oldDefaultChapterId = book.getConfigString("default_chapter_id", null);
				if (oldDefaultChapterId != null && oldDefaultChapterId.equals(chapter.getId())) {
					book.setConfig("default_chapter_id", null);
					book.save();
				}
			}

		} else {
			return errorJson(errors.translate("alias"));
		}
		// A null result means success; only an alias failure returns a body.
		return null;
	}

	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	@Transactional
	public JsonArray copy(User currentUser, Book book, Chapter chapter) {
		String name = chapter.getTitle();
		// The copy name is set on the loaded chapter itself before copyChapter runs.
		name = AppUtils.makeCopyName(name, 2000);
		chapter.setTitle(name);

		chapter.copyChapter(book, true, new BookImporter());
		ChapterJsonBuilder builder = new ChapterJsonBuilder();
		// Returns the book's whole rebuilt chapter list for the current user, not just the copy.
		return builder.buildChapterList(book, currentUser);
	}

	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	@Transactional
	public JsonObject copyAsArticle(User currentUser, Book book, Chapter chapter) {

		// Both the article quota and the app license quota are checked before anything is created,
		// so a failing check leaves no partial book behind.
		BookQuota bookQuota = new BookQuota(DocumentType.ARTICLE);
		if (!bookQuota.canCreate()) {
			throw ErrorType.DEMO_LICENSE_ERROR.newExceptionWithMessage(
					I18n.translateWithArgs("label.book_creation_limit", bookQuota.getBookLimit(), bookQuota.getVisualLimit()));
		}

		LicenseQuota quota = LicenseQuota.forApp(AppType.BOOK);

		if (!quota.hasCapacity()) {
			throw ErrorType.EXCEED_BOOK_LIMIT.newExceptionWithMessage(InvalidLicenseType.EXCEED_BOOK_LIMIT.getMsg());
		}

		Book newBook = new Book();
		newBook.setType(DocumentType.ARTICLE);
		newBook.setTitle(chapter.getTitle());
		// A blank chapter author falls back to the source book's author; locale, web theme and
		// viewer layout are also taken from the source book.
		String author = chapter.getAuthor();
		if (StringUtils.isBlank(author)) {
			author = book.getAuthor();
		}
		newBook.setAuthor(author);
		newBook.setLocale(book.getLocale());

		newBook.setAttribute("R_WEB_THEME_ID", book.getStringAttribute("R_WEB_THEME_ID"));
		newBook.setAttribute("R_WEB_VIEWER_LAYOUT_ID", book.getStringAttribute("R_WEB_VIEWER_LAYOUT_ID"));

		// The new article is saved before the chapter is copied into it and before the current
		// user is granted BOOK_OWNER on it.
		newBook.save();
		chapter.copyChapter(newBook, true, new BookImporter());
		AccessControlHelper.grant(AccessControlType.BOOK_OWNER, newBook, currentUser);
		logger.info(String.format("chapter(%s)_copy_as_article(%s)_by_%s", chapter, newBook, currentUser));

		return newBook.toJson(JsonMode.SIMPLE);
	}

	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	@Transactional
	public JsonObject remove(User currentUser, Book book, Chapter chapter) {

		// A chapter with referenced chapters is not removed; the caller gets {"referenced": true}
		// and nothing changes.
		List<Chapter> referencedChapters = chapter.getReferencedChapters();
		if (referencedChapters.isEmpty()) {
			// The delete event is published before removeChapter, while the chapter is still part
			// of the book.
			new ChapterEventPublisher().publish(chapter, EventType.CHAPTER_DELETE);
			book.removeChapter(chapter);
			logger.info("chapter(" + chapter + "/" + book + ")_removed_by_" + currentUser);
			return null;
		} else {
			return JsonConverter.buildObject(j -> {
				j.putBoolean("referenced", true);
			});
		}

	}

	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	public ViewResult confirmRemoveWithReferenced(Book book, Chapter chapter) {
		JsonObject data = new JsonObject();
		data.putValue("book", book.toJson(JsonMode.SIMPLE));
		data.putValue("chapter", chapter.toJson(JsonMode.SIMPLE));
		// Each referenced chapter is listed with its own book, since it can belong to a different
		// book.
		data.putArray("referencedChapters", arr -> {
			for (Chapter c : chapter.getReferencedChapters()) {
				JsonObject obj = c.toJson(JsonMode.SIMPLE);
				obj.putValue("book", c.getBook().toJson(JsonMode.SIMPLE));
				arr.addValue(obj);
			}
		});
		return new ViewResult("ReferencedChapterRemove", data);
	}

	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	@Transactional
	public void removeWithReferenced(User currentUser, Book book, Chapter chapter) {

		List<Chapter> referencedChapters = chapter.getReferencedChapters();
		// Referenced chapters are removed from their own books first, each without a delete event.
		// Then the chapter itself is removed, with one.
		for (Chapter c : referencedChapters) {
			Book b = c.getBook();
			b.removeChapter(c);
			logger.info("referenced_chapter(" + c + "/" + b + ")_removed_by_" + currentUser);
		}
		new ChapterEventPublisher().publish(chapter, EventType.CHAPTER_DELETE);
		book.removeChapter(chapter);
		logger.info("chapter(" + chapter + "/" + book + ")_removed_by_" + currentUser);
	}

	public JsonObject json(String chapterId) {
		// This method carries no access annotation. It looks up a chapter or an article by id and
		// answers 404 when neither is found.
		Model chapter = Chapter.findByIdOrArticle(chapterId);
		if (chapter == null) {
			throw ErrorType.ERROR_404.newException();
		}
		return chapter.toJson(JsonMode.SIMPLE);
	}

	@AccessControl2(roles = Role.WRITER, accessTypes = AccessControlType.BOOK_OWNER)
	@Transactional
	public void changeIcon(Chapter chapter, String path) {
		// Its annotation has no handler; it overwrites the icon config key with the given path and
		// saves the chapter.
		chapter.setConfig("icon", path);
		chapter.save();
	}

}
