/*
 * Maps an id to a public URL path by trying, in order, a chapter, then a chapter element, then a
 * book, and falling back to a document viewer path. Every result from resolveLink, fallbacks
 * included, is cached in one map keyed by the id it was asked for. Chapter and book links are also
 * cached under their own ids, so later lookups on this instance reuse them.
 */
package com.zensario.crawler;

import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LinkResolver
{
	/**
	 * Shared by all three lookups. Every value stored in it is non-null.
	 */
	private final Map<String, String> linkCache = new HashMap<>();

	public final String resolveLink(final String key)
	{
		String link;
		if (this.linkCache.containsKey(key))
		{
			link = this.linkCache.get(key);
		}
		else
		{
			// The key is tried as a chapter id first. A chapter link is book link + "/" + chapter
			// context id.
			final Chapter chapter = Chapter.findById(key);
			if (chapter != null)
			{
				link = this.resolveChapterLink(chapter);
			}
			else
			{
				final ChapterElement element = ChapterElementHelper.findElement(key);
				if (element != null)
				{
					final String chapterId = element.getStringAttribute("R_CHAPTER_ID");

					String chapterLink;
					if (this.linkCache.containsKey(chapterId))
					{
						chapterLink = this.linkCache.get(chapterId);
					}
					else
					{
						// When R_CHAPTER_ID names no existing chapter, Chapter.findById may return
						// null, and the document viewer path is used instead.
						final Chapter elementChapter = Chapter.findById(chapterId);
						chapterLink = elementChapter == null ? null : this.resolveChapterLink(elementChapter);
					}

					// For example, chapter link "/guide/c7" and element context id "fig3" give
					// "/guide/c7#fig3". A null chapter link leaves link null, which triggers the
					// fallback below.
					link = chapterLink == null ? null : (chapterLink + '#' + element.getContextId());
				}
				else
				{
					// A key that is neither a chapter nor an element is tried as a book id.
					link = this.resolveBookLink(key);
				}
			}
		}

		if (link == null)
		{
			// For example, key "abc" becomes "/r/document/view/abc".
			link = String.format("/r/document/view/%s", key);
		}

		this.linkCache.put(key, link);
		return link;
	}

	/**
	 * Returns null without caching when the chapter's book cannot be found; otherwise it caches
	 * the built link under the chapter id.
	 */
	private String resolveChapterLink(final Chapter chapter)
	{
		final String chapterId = chapter.getId();

		if (this.linkCache.containsKey(chapterId))
		{
			return this.linkCache.get(chapterId);
		}

		final String bookLink = this.resolveBookLink(chapter.getBookId());
		if (bookLink == null)
		{
			return null;
		}

		final String link = String.format("%s/%s", bookLink, chapter.getContextId());

		this.linkCache.put(chapter.getId(), link);
		return link;
	}

	private String resolveBookLink(final String key)
	{
		if (this.linkCache.containsKey(key))
		{
			return this.linkCache.get(key);
		}

		final Book book = BookUtils.findBookById(key);
		if (book == null)
		{
			return null;
		}

		// The first publishing's link wins. With no publishings, the viewer path keyed by book id
		// is used.
		final List<Publishing> publishings = PublishingLookup.findByBook(book, true);

		String link;
		if (publishings.isEmpty())
		{
			link = String.format("/r/viewer/book/%s", book.getId());
		}
		else
		{
			link = '/' + publishings.get(0).getLink();
		}

		this.linkCache.put(key, link);
		return link;
	}
}
