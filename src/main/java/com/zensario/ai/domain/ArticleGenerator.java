/*
 * Asks an AI model to write an article on a topic and turns the reply into chapter elements. The
 * prompt fixes the reply language and an allowed HTML tag set, and adds the assistant's style
 * guide as Markdown when there is one. The returned "content" string is then handed to
 * HtmlChapterParser.
 */
package com.zensario.ai.domain;

import com.zensario.ai.prompt.AiProviderClient;
import com.zensario.ai.prompt.Prompt;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonObject;
import com.zensario.markdown.domain.ChapterMarkdownRenderer;

import java.util.List;
import java.util.Locale;

public final class ArticleGenerator {
	private final AIAssistant assistant;

	public ArticleGenerator(AIAssistant assistant) {
		this.assistant = assistant;
	}

	public final List<ChapterElement> writeArticle(String topic, Locale locale, AIModel model) {
		Prompt prompt = new Prompt("Please write an article on the following topic.", assistant);

		prompt.appendInput(topic);
		// The language name is always given in English, so a Korean locale yields "Respond in
		// Korean."
		prompt.appendLine("Respond in " + locale.getDisplayLanguage(Locale.ENGLISH) + ".");
		prompt.appendLine("Format the response in HTML using only the following tags:");
		prompt.appendLine(
			"- h1, h2, h3, p, ol, ul, li, dl, dt, dd, table, thead, tbody, tr, td, th, strong, em, code, a"
		);
		prompt.appendLine("- **Important:** The content inside all td and th tags must be wrapped in a <div> tag.");

		// A null assistant, or one without a style guide, just leaves the style section out of the
		// prompt.
		if ((assistant != null)) {
			final Chapter styleChapter = assistant.getStyleGuide();

			if ((styleChapter != null)) {
				prompt.appendLine("Write in the following style:");
				prompt.appendLine(ChapterMarkdownRenderer.renderChapter(styleChapter));
			}
		}

		final JsonObject result = AiProviderClient.run(model, prompt);
		final String content = result.getString("content");

		return new HtmlChapterParser().parse(content);
	}
}
