/*
 * Builds a crawler-facing HTML page for one page of a channel's most recent tasks. Each task is
 * linked to its forum view, and a next-page link is added while more pages remain. toPage only
 * registers a writer callback with customize. The task list is fetched inside that callback, and
 * latestUpdateMillis is raised there too, so getLatestUpdateMillis reflects the listed tasks only
 * after that callback has run.
 */
package com.zensario.crawler;

import com.zensario.book.BookUtils;
import com.zensario.book.domain.Publishing;
import com.zensario.html.layout.Page;
import com.zensario.model.PageList;
import com.zensario.task.controller.Selector;
import com.zensario.task.domain.Channel;
import com.zensario.task.domain.Task;

import java.util.Locale;

public final class ChannelPageBuilder
{
	private final Channel channel;

	private final int     pageIndex;

	/**
	 * Newest task update time seen so far. It starts at 0 and only grows, because each listed task
	 * is folded in with Math.max.
	 */
	private long          latestUpdateMillis;

	public ChannelPageBuilder(final Channel channel, final int pageIndex)
	{
		this.channel = channel;
		this.pageIndex = pageIndex;
	}

	public final Page toPage()
	{
		final String title = this.channel.getName();
		final Locale locale = this.channel.getLocale();
		final Page page = new Page(title, locale).disableFallback();

		// Prefix for the pagination link. It uses the channel's publishing link when there is one,
		// otherwise a forum path keyed by channel id; for example, publishing link "help" gives
		// "/help/most_recent".
		String basePath;
		{
			final Publishing publishing = this.channel.getPublishing();
			if (publishing == null)
			{
				basePath = "/r/forum/most_recent/" + this.channel.getId();
			}
			else
			{
				basePath = '/' + publishing.getLink() + "/most_recent";
			}
		}

		final String pageUrl = BookUtils.getForumUrl(this.channel);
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
				}
				writer.openTag("/header");
			}

			{
				writer.openTag("main");
				{
					writer.openTag("ul");
					final PageList<Task> tasks = this.channel.listTasks(Selector.MOST_RECENT, null, this.pageIndex);
					{
						for (final Task task : tasks)
						{
							writer.openTag("li");
							{
								writer.openTag("a", "href", "/r/forum/view/" + task.getId());
								{
									writer.appendText(task.getTitle());
								}
								writer.openTag("/a");
							}

							this.latestUpdateMillis = Math.max(this.latestUpdateMillis, task.getUpdateTimeInMillis());
						}
					}
					writer.openTag("/ul");

					// The next link appears only while pageIndex is below the total page count.
					// For example, page 2 of 3 links to basePath + "/3", and page 3 writes no
					// link.
					if (this.pageIndex < tasks.getTotalPage())
					{
						writer.openTag("a", "href", basePath + '/' + (this.pageIndex + 1));
						{
							writer.appendText("Next Page");
						}
						writer.openTag("/a");
					}
				}
				writer.openTag("/main");
			}
		});

		return page;
	}

	/**
	 * Returns 0 until the customize callback has listed at least one task with a later update
	 * time.
	 */
	public final long getLatestUpdateMillis()
	{
		return this.latestUpdateMillis;
	}
}
