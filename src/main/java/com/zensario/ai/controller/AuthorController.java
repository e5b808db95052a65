/*
 * Turns an author-type assistant's generated article into editor-ready JSON, and builds a batch of
 * posted elements for a chapter. write calls the generator and renders each returned element to
 * edit HTML without touching any chapter. add builds ChapterElement objects for one chapter while
 * holding that chapter's editor lock, then passes them with the posted target to
 * ElementJsonBuilder. add also closes the thread's NumberingContext on every exit, whether it
 * succeeds or fails.
 */
package com.zensario.ai.controller;

import com.zensario.ErrorType;
import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.AIAssistantType;
import com.zensario.ai.domain.ArticleGenerator;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.book.editor.ElementJsonBuilder;
import com.zensario.editor.controller.EditorChapterElementAccessHandler;
import com.zensario.editor.controller.EditorLockRegistry;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleType;
import com.zensario.theme.numbering.NumberingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.locks.Lock;

public class AuthorController extends BaseController {

	@AccessControl2(roles = Role.WRITER)
	public JsonArray write(AIAssistant assistant, JsonObject postData) {
		// Access is checked before the type, so a user who may not use the assistant gets 401 even
		// when the assistant is also the wrong kind.
		if (!assistant.isAccessibleToCurrentUser()) {
			throw ErrorType.ERROR_401.newException();
		}
		if (assistant.isNotOfType(AIAssistantType.AUTHOR)) {
			throw ErrorType.ERROR_400.newException();
		}
		ArticleGenerator generator = new ArticleGenerator(assistant);
		String prompt = postData.getString("prompt");
		Locale locale = postData.getLocale("locale");
		List<ChapterElement> elements = generator.writeArticle(prompt, locale, assistant.getModel());
		JsonArray array = new JsonArray();
		// Each element becomes one object with its raw type and content plus the HTML its renderer
		// produces for the editor, kept in the order the generator returned them.
		elements.forEach(element -> {
			array.addObject(json -> {
				json.putString("type", element.getType());
				json.putString("content", element.getContent());
				json.putString("html", RendererFactory.create(element).toEditHtml());
			});
		});
		return array;
	}

	@Transactional
	@AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class, accessTypes = {
			AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR })
	public JsonArray add(Chapter chapter, JsonObject postData) {
		// The outer try makes closeContext run even when taking the lock or building the elements
		// throws.
		try {
			Lock lock;
			(lock = EditorLockRegistry.lockForChapter(chapter)).lock();
			List<ChapterElement> elements = new ArrayList<>();
			try {
				// A missing elements array fails here with a NullPointerException before any
				// element is built.
				JsonArray array = Objects.requireNonNull(postData.getArray("elements"));
				for (int i = 0; i < array.size(); i++) {
					JsonObject json = array.getObject(i);
					ChapterElement element = new ChapterElement();
					element.setChapter(chapter);
					element.setType(json.getString("type"));
					element.setContent(json.getString("content"));
					// New elements get default config by style: ordered lists are marked
					// renumbered, tables get an auto layout, and other styles get no config.
					StyleType styleType = element.getStyleType();
					if (styleType == StyleType.ORDERED_LIST) {
						element.setConfigObject(new JsonObject("renumbered", true));
					} else if (styleType == StyleType.TABLE) {
						element.setConfigObject(new JsonObject("table_layout", "auto"));
					}
					elements.add(element);
				}
				ElementJsonBuilder builder = new ElementJsonBuilder();
				String target = postData.getString("target");
				return builder.toJsonAfter(target, chapter, elements);
			} finally {
				lock.unlock();
			}
		} finally {
			NumberingContext.closeContext();
		}
	}
}
