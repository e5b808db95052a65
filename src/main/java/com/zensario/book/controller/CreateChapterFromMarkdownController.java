/*
 * Creates a new chapter from an uploaded markdown body. The file name and drop position come from
 * request headers; the chapter is added to the book, placed in the order, and the markdown is
 * converted into its elements. When the markdown has exactly one heading1, that heading becomes
 * the chapter title and the other headings are rewritten with changeLevel(1). It ends by
 * publishing the create event, invalidating the book and returning the refreshed chapter list.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.license.MethodDescription;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterJsonBuilder;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.domain.SpecialChapterBuilder;
import com.zensario.book.domain.event.ChapterEventPublisher;
import com.zensario.json.JsonArray;
import com.zensario.markdown.domain.MarkdownConverter;
import com.zensario.theme.StyleType;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class CreateChapterFromMarkdownController extends BaseController {

	private static final Logger logger = Logger.getLogger(CreateChapterFromMarkdownController.class.getName());

	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	@Transactional
	@MethodDescription(description = "book")
	public JsonArray upload(User currentUser, Book book, HttpServletRequest request) {
		String fileName;
		String content;
		try {
			// The name header is URL-decoded as UTF-8 and a trailing ".md" is cut, so
			// "My%20Notes.md" becomes "My Notes"; without the header, the title starts out null.
			fileName = request.getHeader("r-file-name");
			if (fileName != null) {
				fileName = URLDecoder.decode(fileName, StandardCharsets.UTF_8.name());

				if (fileName.endsWith(".md")) {
					fileName = fileName.substring(0, fileName.length() - 3);
				}
			}
			// The whole body is read as UTF-8; a read failure is logged and rethrown as an
			// unchecked exception.
			content = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.warning("Failed to read markdown content: " + e.getMessage());
			throw new RuntimeException(e);
		}
		String relPath = request.getHeader("r-position");
		String dropPosition = request.getHeader("r-drop-position");
		Chapter chapter = new Chapter();
		chapter.setTitle(fileName);
		chapter.setType(ChapterType.CHAPTER);

		new SpecialChapterBuilder(book).addChapter(chapter);

		// The new chapter is taken out of the list so it can be put back at the drop position.
		List<Chapter> chapters = book.getChapters();
		for (Iterator<Chapter> ite = chapters.iterator(); ite.hasNext();) {
			Chapter c = ite.next();
			if (c.getId().equals(chapter.getId())) {
				ite.remove();
				break;
			}
		}

		// r-position names an existing chapter id; an r-drop-position of "before" inserts in front
		// of it, and any other value inserts right after it. A blank id appends the chapter at the
		// end.
		if (StringUtils.isNotBlank(relPath)) {
			for (int i = 0; i < chapters.size(); i++) {
				Chapter o = chapters.get(i);
				if (o.getId().equals(relPath)) {
					if ("before".equals(dropPosition)) {
						chapters.add(i, chapter);
					} else {
						chapters.add(i + 1, chapter);
					}
					break;
				}
			}
		} else {
			chapters.add(chapter);
		}
		book.updateChapterOrder(chapters);

		MarkdownConverter converter = new MarkdownConverter();
		converter.convert(chapter, content, null, null);

		// Convert first heading to chapter title if there is only one in the markdown
		List<ChapterElement> elements = converter.getElements();
		List<ChapterElement> list = new ArrayList<>();
		for (ChapterElement e : elements) {
			if ("heading1".equals(e.getType())) {
				list.add(e);
			}
		}
		// This runs only for exactly one heading1; with none or several, the title stays the file
		// name. Example: "# Intro" followed by "## Setup" makes the title "Intro", deletes the
		// heading element and rewrites the Setup element's style with changeLevel(1).
		if (list.size() == 1) {
			ChapterElement e = list.get(0);
			String title = TextMode.REMOVE_TAG.get(e.getContent());
			chapter.setTitle(title);
			chapter.save();
			e.delete();

			for (ChapterElement element : elements) {
				// The deleted heading is skipped by identity; only elements with heading styles
				// are changed and saved.
				if (element == e) {
					continue;
				}
				StyleType styleType = element.getStyleType();
				if (!styleType.isHeading()) {
					continue;
				}
				styleType = styleType.changeLevel(1);
				element.setStyleType(styleType);
				element.save();
			}
		}
		new ChapterEventPublisher().publish(chapter, EventType.CHAPTER_CREATE);
		BookUtils.invalidateBook(book);
		logger.info("chapter_from_markdown(" + chapter + "/" + book + ")_created_by_" + currentUser);
		ChapterJsonBuilder builder = new ChapterJsonBuilder();
		return builder.buildChapterList(book, currentUser);
	}

}
