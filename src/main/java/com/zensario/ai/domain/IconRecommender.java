/*
 * Asks an AI model for Material Symbols icon names that match a description. The comma-separated
 * reply is parsed into a JSON array of strings.
 */
package com.zensario.ai.domain;

import com.zensario.ai.prompt.AiProviderClient;
import com.zensario.ai.prompt.Prompt;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

public final class IconRecommender {
	private final AIAssistant assistant;

	public IconRecommender(AIAssistant assistant) {
		this.assistant = assistant;
	}

	public final JsonArray recommendIcons(String description, AIModel model) {
		Prompt prompt = new Prompt(
			"Recommend icons from the Google icon font(Material Symbols) that match the following condition.",
			assistant
		);

		prompt.appendSpaced("Return only the icon names in English, separated by commas.");
		prompt.appendInput(description);

		JsonObject result = AiProviderClient.run(model, prompt);
		String content = result.getString("content");
		JsonArray icons = new JsonArray();

		// A blank reply gives an empty array.
		if (StringUtils.isBlank(content)) {
			return icons;
		}

		// Splits the reply on commas, trims each name and skips blanks, so "home, settings,,"
		// yields ["home", "settings"].
		for (String icon : content.split(",")) {
			String trimmed = icon.trim();

			if (StringUtils.isNotBlank(trimmed)) {
				icons.addString(trimmed);
			}
		}

		return icons;
	}
}
