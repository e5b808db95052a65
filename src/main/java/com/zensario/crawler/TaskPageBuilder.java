/*
 * Builds a crawler page for one task: its title, an optional description, and each answer's
 * description in its own div. latestUpdateMillis starts at the task's own update time. The
 * customize callback raises it to the newest answer time as each answer is written.
 */
package com.zensario.crawler;

import com.zensario.book.BookUtils;
import com.zensario.html.layout.Page;
import com.zensario.task.domain.Answer;
import com.zensario.task.domain.Channel;
import com.zensario.task.domain.Task;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class TaskPageBuilder
{
	private final Channel channel;

	private final Task    task;

	private long          latestUpdateMillis;

	/**
	 * The channel is read from the task, so task must not be null.
	 */
	public TaskPageBuilder(final Task task)
	{
		this.channel = task.getChannel();
		this.task = task;
		// Seeding with the task's time means a task with no answers still reports its own update
		// time.
		this.latestUpdateMillis = task.getUpdateTimeInMillis();
	}

	public final Page toPage()
	{
		final String title = this.task.getTitle();
		final Locale locale = this.channel.getLocale();
		final Page page = new Page(title, locale).disableFallback();

		final String pageUrl = BookUtils.getTaskUrl(this.channel, this.task);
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

					final String description = this.task.getDescription();
					if (StringUtils.isNotBlank(description))
					{
						writer.openTag("div");
						{
							writer.appendText(description);
						}
						writer.openTag("/div");
					}
				}
				writer.openTag("/header");
			}

			{
				writer.openTag("main");
				{
					for (final Answer answer : this.task.getAnswers())
					{
						writer.openTag("div");
						{
							writer.appendText(answer.getDescription());
						}
						writer.openTag("/div");

						// For example, a task at 1000 with answers at 900 and 1500 ends at 1500.
						this.latestUpdateMillis = Math.max(this.latestUpdateMillis, answer.getUpdateTimeInMillis());
					}
				}
				writer.openTag("/main");
			}
		});

		return page;
	}

	public final long getLatestUpdateMillis()
	{
		return this.latestUpdateMillis;
	}
}
