/*
 * Validates the optional alias of a chapter or chapter element within one book. Any error is
 * written under the "alias" key of a TranslationMap. Both validate overloads and isValidAlias pass
 * through checkAlias, which first checks the characters and then asks a ChapterResolver whether
 * another chapter or element already uses the alias.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.messages.TranslationMap;
import com.zensario.base.tool.text.TextMode;
import com.zensario.util.AppUtils;

import org.apache.commons.lang3.StringUtils;

public final class AliasValidator {

	private final Book book;

	public AliasValidator(Book book) {
		this.book = book;
	}

	public final void validate(TranslationMap errors, Chapter chapter) {
		checkAlias(errors, chapter, null);
	}

	public final void validate(TranslationMap errors, ChapterElement element) {
		checkAlias(errors, null, element);
	}

	/**
	 * Checks if element has a valid and unique alias.
	 * 
	 * @param element
	 *            current element
	 * 
	 * @return <code>false</code> if alias is invalid or not unique within the book
	 */
	public final boolean isValidAlias(ChapterElement element) {
		TranslationMap errors = new TranslationMap();
		checkAlias(errors, null, element);

		return errors.isEmpty();
	}

	/**
	 * A non-null chapter selects the chapter's alias and the chapter rules; otherwise the
	 * element's alias is checked.
	 */
	private void checkAlias(TranslationMap errors, Chapter chapter, ChapterElement element) {
		String alias = chapter == null ? element.getAlias() : chapter.getAlias();
		if (StringUtils.isBlank(alias)) {
			// alias is not required
			return;
		}

		// Only ASCII letters, digits, underscore and hyphen pass. For example, "intro_2-a" passes,
		// while "intro 2" stops at the space and never reaches the uniqueness lookups.
		for (int order = 0; order < alias.length(); order++) {
			char ch = alias.charAt(order);
			if (ch == '_' || ch == '-') {
				continue;
			}

			if (!AppUtils.isAsciiAlphanumeric(ch)) {
				errors.put("alias", I18n.translate("message.invalid_alias"));
				return;
			}
		}

		String	bookId = book.getId();

		ChapterResolver resolver = new ChapterResolver(book);
		Chapter aliasChapter = resolver.findChapter(alias);
		if (aliasChapter != null) {
			// A chapter clash is ignored only for the same stored chapter. When an element is
			// validated, any chapter with the alias counts as a conflict.
			if (chapter == null || !chapter.isPersistent() || !chapter.getId().equals(aliasChapter.getId())) {
				errors.put("alias", I18n.translate("message.is_not_unique_alias") + String.format(" [<a href=\"/!#/r/chapter/update/%s/%s\" target=\"_blank\" rel=\"noopener\">%s</a>]", //
						bookId, aliasChapter.getId(), aliasChapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD)));

				// Returning here skips the element lookup, so a chapter clash is the one reported.
				return;
			}
		}
		ChapterElement aliasElement = resolver.findElement(alias);
		if (aliasElement != null) {
			// An element clash is ignored only when it is the element being validated.
			if (element == null || !aliasElement.getId().equals(element.getId())) {
				errors.put("alias", I18n.translate("message.is_not_unique_alias") + String.format(" [<a href=\"/r/editor/edit/%s#%s\" target=\"_blank\" rel=\"noopener\">%s</a>]", //
						aliasElement.getChapter().getId(), aliasElement.getId(), I18n.translate("label.open")));
			}
		}
	}
}
