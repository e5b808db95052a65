/*
 * Builds a crawler page for a library: a header with its name and a list of links to its items.
 * Only items whose type supports a document or a link are listed. Each entry uses the item's web
 * export link as the href and its label with markdown removed as the text.
 */
package com.zensario.crawler;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.ExportType;
import com.zensario.html.layout.Page;
import com.zensario.library.Library;
import com.zensario.library.LibraryType;

public final class LibraryPageBuilder
{
	private final Library library;

	public LibraryPageBuilder(final Library library)
	{
		this.library = library;
	}

	public final Page toPage()
	{
		final String pageTitle = this.library.getName();
		final Page page = new Page(pageTitle, this.library.getLocale()).disableFallback();

		final String pageUrl = BookUtils.getLibraryUrl(this.library);
		page.setOpenGraph(new OpenGraph(pageUrl, pageTitle, this.library.getLocale()));
		page.setCanonicalUrl(pageUrl);
		page.customize(writer -> {
			{
				writer.openTag("header");
				{
					writer.openTag("h1");
					{
						writer.appendText(pageTitle);
					}
					writer.openTag("/h1");
				}
				writer.openTag("/header");
			}

			{
				writer.openTag("main");
				{
					writer.openTag("ul");
					{
						this.library.getAllItems().forEach(item -> {
							final LibraryType type = item.getType();
							// Items whose type supports neither are skipped entirely. If none
							// qualify, an empty ul is still written.
							if (type.supportDocument() || type.supportLink())
							{
								writer.openTag("li");
								{
									writer.openTag("a", "href", item.getLink(ExportType.WEB));
									{
										writer.appendText(item.getLabel(TextMode.REMOVE_MD));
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
}
