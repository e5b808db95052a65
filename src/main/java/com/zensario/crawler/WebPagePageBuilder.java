/*
 * Builds a crawler page for a WebPage: a header with its name, then a body produced by converting
 * the page with PageConverter in web export mode. The generated HTML is appended inside main.
 */
package com.zensario.crawler;

import com.zensario.book.BookUtils;
import com.zensario.book.domain.ExportType;
import com.zensario.book.page.WebPage;
import com.zensario.html.layout.Page;
import com.zensario.wp.convert.PageConverter;

public final class WebPagePageBuilder
{
	private final WebPage webPage;

	public WebPagePageBuilder(final WebPage webPage)
	{
		this.webPage = webPage;
	}

	public final Page toPage()
	{
		final String pageTitle = this.webPage.getName();
		final Page page = new Page(pageTitle, this.webPage.getLocale()).disableFallback();

		final String pageUrl = BookUtils.getWebPageUrl(this.webPage);
		page.setOpenGraph(new OpenGraph(pageUrl, pageTitle, this.webPage.getLocale()));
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
					// A new converter is made on each render, and convert runs before toHtml reads
					// its output.
					final PageConverter generator = new PageConverter(ExportType.WEB);
					generator.convert(this.webPage);
					writer.appendText(generator.toHtml());
				}
				writer.openTag("/main");
			}
		});

		return page;
	}
}
