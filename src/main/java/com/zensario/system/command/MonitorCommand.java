/*
 * Builds a read-only status report of pool and cache sizes, taken from several singletons and
 * preferences. Each figure is printed as one "label: number" line, the lines are separated by br
 * tags through XmlWriter, and the text becomes the command result. Each value is read when its own
 * line is built, so the figures are not one consistent snapshot.
 */
package com.zensario.system.command;

import com.zensario.ai.chatbot.VectorSearchCache;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.cache.ResponseCache;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.navigation.NavigatorCache;
import com.zensario.search.content.BookSearcher;
import com.zensario.suggest.SuggestionProvider;
import com.zensario.work.WorkManager;

public final class MonitorCommand extends Command {
	@Override
	public final String getCommandNames() {
		return "monitor";
	}

	@Override
	public final void execute(final CommandLine commandLine) {
		final var xml = new XmlWriter();
		xml.appendText(String.format("work manager size: %d", WorkManager.getPoolSize()));
		xml.openTag("br");
		xml.appendText(String.format("remaining work size: %d", WorkManager.instance.size()));

		xml.openTag("br");
		// Each configured cache limit is printed just before its current size so the two can be
		// compared. The search, suggestion and vector caches have no limit line.
		xml.appendText(String.format("max web cache size: %d", Preference.MAX_WEB_CACHE_SIZE.getInt()));
		xml.openTag("br");
		xml.appendText(String.format("current web cache size: %d", ResponseCache.size()));

		xml.openTag("br");
		xml.appendText(String.format("max doc cache size: %d", Preference.MAX_DOC_CACHE_SIZE.getInt()));
		xml.openTag("br");
		xml.appendText(String.format("current doc cache size: %d", NavigatorCache.INSTANCE.size()));

		xml.openTag("br");
		xml.appendText(String.format("current search cache size: %d", BookSearcher.cacheSize()));
		xml.openTag("br");
		xml.appendText(String.format("suggestion cache size: %d", SuggestionProvider.getInstance().size()));

		xml.openTag("br");
		xml.appendText(String.format("vector store cache size: %d", VectorSearchCache.getInstance().size()));

		commandLine.setResult(xml.toString());
	}
}
