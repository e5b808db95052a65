/*
 * Turns a target id into a site path, or null when nothing matches. resolve first tries the target
 * as a published book. Failing that, and only when the book app is present, it tries the target as
 * a chapter and then as an element. For either, it prefers the owning book's publishing link;
 * otherwise it builds a viewer or blog path with the context id as fragment. resolveBookLink
 * returns a link only for a publicly accessible publishing.
 */
package com.zensario.render;

import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.DocumentResolver;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingType;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public final class LinkResolver
{
	private final String target;

	public LinkResolver(String target)
	{
		this.target = target;
	}

	public String resolve()
	{
		StringBuilder builder = new StringBuilder();
		String bookLink = resolveBookLink(target, target);

		if (bookLink != null)
		{
			builder.append(bookLink);
		}
		else if (AppUtils.hasBookApp())
		{
			// A target containing an underscore is cut to its first 16 characters, so it must be
			// at least 16 long.
			String targetId = target.contains("_") ? target.substring(0, 16)
					: target;
			Chapter chapter = DocumentResolver.loadChapter(targetId);

			if (chapter != null)
			{
				String bookId = chapter.getBook().getId();
				bookLink = resolveBookLink(bookId, chapter.getContextId());

				if (bookLink != null)
				{
					builder.append(bookLink);
				}
				else
				{
					Publishing publishing = DocumentResolver
							.resolvePublishing(target);
					Book book = DocumentResolver.resolveBook(bookId, publishing);

					if (book != null && book.isBlog())
					{
						builder.append("/r/blog/")
								.append(chapter.getContextId());
					}
					else
					{
						builder.append("/r/viewer/book/");

						// A time-tagged publishing puts its own id in the path, otherwise the book
						// id is used, as in /r/viewer/book/<bookId>#<contextId>.
						if (publishing != null && publishing.isTimeTag())
						{
							builder.append(publishing.getId());
						}
						else
						{
							builder.append(bookId);
						}

						builder.append("#").append(chapter.getContextId());
					}
				}
			}
			else
			{
				// The element is loaded from the trimmed id, while the publishing comes from the
				// full target.
				Publishing publishing = DocumentResolver
						.resolvePublishing(target);
				ChapterElement element = DocumentResolver.loadElement(targetId);

				if (element != null)
				{
					String bookId = element.getChapter().getBook().getId();
					bookLink = resolveBookLink(bookId, element.getContextId());

					if (bookLink != null)
					{
						builder.append(bookLink);
					}
					else
					{
						builder.append("/r/viewer/book/");

						if (publishing != null && publishing.isTimeTag())
						{
							builder.append(publishing.getId());
						}
						else
						{
							builder.append(bookId);
						}

						builder.append("#").append(element.getContextId());
					}
				}
			}
		}

		String targetHtml = builder.toString();

		// An empty builder means no branch matched, which is reported as null.
		if (StringUtils.isBlank(targetHtml))
		{
			return null;
		}
		else
		{
			return targetHtml;
		}
	}

	private static String resolveBookLink(String targetId, String contextId)
	{
		Publishing publishing = DocumentResolver.resolvePublishing(targetId);

		if (publishing == null)
		{
			// If the id is not a publishing, the book's always-present publishing is used.
			publishing = ModelQueries.findOne(Publishing.class, condition ->
			{
				condition.addEqual("R_BOOK_ID", targetId);
				condition.addEqual("R_TYPE",
					PublishingType.ALWAYS_PRESENT);
			});
		}

		String targetHtml = null;

		if (publishing != null
			&& publishing.isPublicAccessible())
		{
			if (StringUtils.isNotBlank(publishing.getLink()))
			{
				targetHtml = new StringBuilder("/").append(publishing.getLink())
						.toString();
			}

			Model target;
			// A fragment is added only when the id is not the publishing's own id and either names
			// no book or a book whose id differs from contextId. So resolve(target, target) with a
			// book id gives the bare link, while a chapter lookup appends the chapter's context
			// id.
			if (!Strings.CS.equals(publishing.getId(), targetId)
					&& ((target = DocumentResolver
							.loadBook(targetId)) == null
							|| !Strings.CS.equals(target.getId(), contextId)))
			{
				Chapter chapter;

				// contextId is loaded as a chapter to use its context id, falling back to the raw
				// value.
				if ((chapter = DocumentResolver.loadChapter(contextId)) != null)
				{
					targetHtml += "#" + chapter.getContextId();
				}
				else
				{
					targetHtml += "#" + contextId;
				}
			}
		}

		return targetHtml;
	}
}
