/*
 * Walks a book's chapters once and records totals in a string-keyed map, plus one ChapterIssues
 * object per analysed chapter. Counters use three key shapes: "<type>_count" for the book,
 * "chapter_<id>_<type>_count" for a chapter and "<elementType>_<type>_count" for an element type,
 * and the public count methods build the same shapes to read them. analyze must run before any
 * count is read; until then every lookup returns 0. Calling analyze again adds to the existing
 * totals and issue lists.
 */
package com.zensario.analytics.domain;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.IncludeError;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonParser;
import com.zensario.model.ModelQueries;
import com.zensario.theme.StyleType;
import com.zensario.theme.UserStyleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class DocumentAnalytics {
	/**
	 * Characters that end a word when counting; besides ASCII whitespace they include the
	 * ideographic comma and full stop, so that punctuation splits words and is not counted as
	 * letters.
	 */
	static final Set<Character> WHITESPACE_CHARS = new HashSet<>();
	static {
		WHITESPACE_CHARS.add(' ');
		WHITESPACE_CHARS.add('\r');
		WHITESPACE_CHARS.add('\n');
		WHITESPACE_CHARS.add('\t');
		WHITESPACE_CHARS.add('\u3001');
		WHITESPACE_CHARS.add('\u3002');
	}

	private final Book book;
	private final Map<String, Integer> counts = new HashMap<>();
	private final List<ChapterIssues> chapterIssues = new ArrayList<>();
	private final ElementTextConverter helper = new ElementTextConverter();

	public DocumentAnalytics(Book book) {
		this.book = book;
	}

	public final Book getBook() {
		return book;
	}

	private int countFor(String key) {
		// These five lowercase keys are answered by summing list sizes over all ChapterIssues
		// instead of from the map; any other key reads the map, with 0 when absent.
		if ("unescaped_content_count".equals(key)) {
			int count = 0;
			for (ChapterIssues issues : chapterIssues) {
				count += issues.unescapedContents.size();
			}
			return count;
		} else if ("illegal_html_structure_count".equals(key)) {
			int count = 0;
			for (ChapterIssues issues : chapterIssues) {
				count += issues.illegalHtmlStructures.size();
			}
			return count;
		} else if ("illegal_include_count".equals(key)) {
			int count = 0;
			for (ChapterIssues issues : chapterIssues) {
				count += issues.illegalIncludes.size();
			}
			return count;
		} else if ("illegal_chapter_count".equals(key)) {
			int count = 0;
			for (ChapterIssues issues : chapterIssues) {
				count += issues.illegalChapters.size();
			}
			return count;
		} else if ("unnecessary_white_space_count".equals(key)) {
			int count = 0;
			for (ChapterIssues issues : chapterIssues) {
				count += issues.unnecessaryWhiteSpaces.size();
			}
			return count;
		}

		return counts.getOrDefault(key, 0);
	}

	public final int countOfType(DocumentAnalyticsType type) {
		return countFor(type.toString() + "_count");
	}

	public final int countOfStyle(StyleType type, DocumentAnalyticsType key) {
		// The style name is lowercased before joining, while the analytics type keeps its own
		// text.
		return countFor(String.format("%s_%s_count", type.toString().toLowerCase(), key.toString()));
	}

	public final int countOfUserStyle(UserStyleType type, DocumentAnalyticsType key) {
		return countFor(String.format("%s_%s_count", type.getKey(), key.toString()));
	}

	public final int countOfChapter(Chapter chapter, DocumentAnalyticsType type) {
		return countFor(String.format("chapter_%s_%s_count", chapter.getId(), type.toString()));
	}

	private void addCount(String key, int count) {
		counts.merge(key, count, Integer::sum);
	}

	final void recordElementCount(Chapter chapter, ChapterElement element, DocumentAnalyticsType type) {
		recordElementCount(chapter, element, type, 1);
	}

	/**
	 * Adds the same count under three keys at once, so one call with count 12 raises the book
	 * total, the chapter total and the element-type total for that analytics type by 12 each.
	 */
	private void recordElementCount(Chapter chapter, ChapterElement element, DocumentAnalyticsType type, int count) {
		String key = type.toString();
		addCount(key + "_count", count);
		addCount(String.format("chapter_%s_%s_count", chapter.getId(), key), count);
		addCount(String.format("%s_%s_count", element.getType(), key), count);
	}

	final List<ChapterIssues> getChapterIssues() {
		return chapterIssues;
	}

	public final void analyze() {
		List<Chapter> chapters = book.getChapters();
		// The chapter count includes chapters that reference another chapter, although only
		// unreferenced ones are analysed below.
		addCount("CHAPTER_count", chapters.size());

		for (Chapter chapter : chapters) {
			// Only chapters with their own content are examined element by element; a referencing
			// chapter is only checked for a missing target.
			if (!chapter.hasReference()) {

				// 构建isues对象
				ChapterIssues issues = new ChapterIssues(this, chapter);
				this.chapterIssues.add(issues);

				List<ChapterElement> elements = chapter.getElements();
				addCount("chapter_" + chapter.getId() + "_element_count", elements.size());

				for (ChapterElement element : elements) {
					recordElementCount(chapter, element, DocumentAnalyticsType.ELEMENT);

					// 检查配置的有效性
					String config = element.getStringAttribute("R_CONFIG");
					if (StringUtils.isNotBlank(config)) {
						// The config is wrapped in braces before parsing, and any throwable marks
						// it illegal, storing the braced text as the detail.
						try {
							config = JsonConverter.ensureBraces(config);
							new JsonParser(config).parseObject();
						} catch (Throwable t) {
							issues.illegalConfigs.add(new ElementError(issues, element.getId(), config));
							issues.analytics.recordElementCount(issues.chapter, element, DocumentAnalyticsType.ILLEGAL_CONFIG);
						}
					}

					if (element.isObject()) {
						// 其他对象
						if (element.getStyleType() == StyleType.INCLUDE) {
							String content = element.getContent();
							if (StringUtils.isBlank(content)) {
								issues.addIllegalInclude(element, IncludeError.UNCONFIGURED.toString());
							} else {
								// Ids are split on semicolons and each is checked by its suffix,
								// so one include can record several issues. Example:
								// "a_chapter;b_section;c" looks up chapter a, element b (which
								// must also be a heading) and element c.
								String[] ids = content.split(";");
								for (String id : ids) {
									if (id.endsWith("_chapter")) {
										Chapter result = ModelQueries.findById(Chapter.class, id.replace("_chapter", ""));
										if (result == null) {
											issues.addIllegalInclude(element, IncludeError.CHAPTER_REMOVED.toString());
										}
									} else if (id.endsWith("_section")) {
										ChapterElement result = ChapterElementHelper.findElement(id.replace("_section", ""));
										if (result == null) {
											issues.addIllegalInclude(element, IncludeError.SECTION_REMOVED.toString());
										} else if (!result.isHeading()) {
											issues.addIllegalInclude(element, IncludeError.SECTION_CHANGED.toString());
										}
									} else {
										ChapterElement result = ChapterElementHelper.findElement(id);
										if (result == null) {
											issues.addIllegalInclude(element, IncludeError.ELEMENT_REMOVED.toString());
										}
									}
								}
							}
						}

					} else {
						// 文本元素
						String text = helper.toText(element, issues);
						if (StringUtils.isNotBlank(text)) {
							// A letter is any character outside WHITESPACE_CHARS, and a word is a
							// run of them. Example: "ab cd\n" gives 4 letters and 2 words, with
							// the newline closing the second word; repeated separators add no
							// empty words.
							int lettersCount = 0;
							int wordsCount = 0;

							int length = text.length();
							StringBuilder word = new StringBuilder();
							for (int i = 0; i < length; i++) {
								char c = text.charAt(i);
								if (WHITESPACE_CHARS.contains(Character.valueOf(c))) {
									if (word.length() > 0) {
										wordsCount++;
										word.setLength(0);
									}
								} else {
									lettersCount++;
									word.append(c);
								}
							}
							// Counts a final word that is not followed by a separator.
							if (word.length() > 0) {
								wordsCount++;
							}

							recordElementCount(chapter, element, DocumentAnalyticsType.LETTER, lettersCount);
							recordElementCount(chapter, element, DocumentAnalyticsType.WORD, wordsCount);
						}

						// 图片
						if (element.isImage()) {
							String mode = element.getConfigString("mode", null);
							String content = element.getContent();
							issues.images.add(new ElementError(issues, element.getId(), content, mode));
						}
					}
				}
			} else if (chapter.getActualChapter() == null) {
				// 引用的章节已被删除
				ChapterIssues issues = new ChapterIssues(this, chapter);
				this.chapterIssues.add(issues);
				String message = String.format("REFERENCED_CHAPTER_REMOVED(%s)",
						chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
				issues.illegalChapters.add(new ElementError(issues, null, message));
				// Only the book-wide counter moves here; the referencing chapter gets no
				// per-chapter or element-type count.
				issues.analytics.addCount(DocumentAnalyticsType.ILLEGAL_CHAPTER + "_count", 1);
			}
		}
	}
}
