/*
 * Builds a crawler page for a video book. With no clip, it lists the book's visible, non-group
 * clips as links. With a clip, it shows that clip's title, optional description and video player.
 * Both branches wrap the book in a VideoBook to get its ClipUrls. That object's publishing, paired
 * with the book in a BookHolder, produces the canonical and Open Graph URL, and in the list branch
 * it also supplies each clip link.
 */
package com.zensario.crawler;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.html.layout.Page;
import com.zensario.video.domain.Clip;
import com.zensario.video.domain.ClipUrls;
import com.zensario.video.domain.VideoBook;
import com.zensario.video.html.UIClipVideo;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class ClipPageBuilder
{
	private final Book book;

	private final Clip clip;

	public ClipPageBuilder(final Book book, final Clip clip)
	{
		this.book = book;
		this.clip = clip;
	}

	/**
	 * A null clip selects the book index page; any other clip selects that clip's own page.
	 */
	public final Page toPage()
	{
		if (this.clip == null)
		{
			final VideoBook videoBook = new VideoBook(this.book);
			final ClipUrls urls = videoBook.getUrls();
			final String title = videoBook.getTitle();
			final Locale locale = this.book.getLocale();
			final Page page = new Page(title, locale).disableFallback();

			final String pageUrl = BookUtils.getBookHolderUrl(new BookHolder(this.book, urls.getPublishing()));
			page.setOpenGraph(new OpenGraph(pageUrl, title, locale));
			page.setCanonicalUrl(pageUrl);
			page.customize(writer -> {
				{
					writer.openTag("header");
					{
						writer.openTag("h1");
						{
							writer.appendText(title);
						}
						writer.openTag("/h1");

						// The book description is written as an h2, and only when it is not blank.
						final String description = videoBook.getDescription();
						if (StringUtils.isNotBlank(description))
						{
							writer.openTag("h2");
							{
								writer.appendText(description);
							}
							writer.openTag("/h2");
						}
					}
					writer.openTag("/header");
				}

				{
					writer.openTag("main");
					{
						writer.openTag("ul");
						{
							// The lambda parameter clip is each listed clip, not the field, which
							// is null in this branch.
							videoBook.getClips().forEach(clip -> {
								// Group clips and hidden clips are never listed.
								if (!clip.isGroup() && clip.isVisible())
								{
									writer.openTag("li");
									{
										writer.openTag("a", "href", urls.getClipUrl(clip));
										{
											writer.appendText(clip.getTitle());
										}
										writer.openTag("/a");
									}
								}
							});
						}
						writer.openTag("/ul");
					}
					writer.openTag("/main");
				}
			});

			return page;
		}
		else
		{
			final VideoBook videoBook = new VideoBook(this.book);
			final ClipUrls urls = videoBook.getUrls();
			final String title = this.clip.getTitle();
			final Locale locale = this.book.getLocale();
			final Page page = new Page(title, locale).disableFallback();

			// The canonical URL is the clip URL under the book holder built from the VideoBook's
			// publishing.
			final String pageUrl = BookUtils.getClipUrl(new BookHolder(this.book, urls.getPublishing()), this.clip);
			page.setOpenGraph(new OpenGraph(pageUrl, title, locale));
			page.setCanonicalUrl(pageUrl);
			page.customize(writer -> {
				{
					writer.openTag("header");
					{
						writer.openTag("h1");
						{
							writer.appendText(title);
						}
						writer.openTag("/h1");

						// The clip description has markdown removed and is written as a paragraph,
						// and only when it is not blank.
						final String description = this.clip.getDescription(TextMode.REMOVE_MD);
						if (StringUtils.isNotBlank(description))
						{
							writer.openTag("p");
							{
								writer.appendText(description);
							}
							writer.openTag("/p");
						}
					}
					writer.openTag("/header");
				}

				{
					writer.openTag("main");
					{
						// UIClipVideo writes its own markup straight into the same writer, inside
						// main.
						new UIClipVideo(this.clip).renderTo(writer);
					}
					writer.openTag("/main");
				}
			});

			return page;
		}
	}
}
