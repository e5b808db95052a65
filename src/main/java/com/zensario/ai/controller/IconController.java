/*
 * Returns icon recommendations from an icon-suggester assistant for the posted prompt text, using
 * the assistant's own model.
 */
package com.zensario.ai.controller;

import com.zensario.ErrorType;
import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.AIAssistantType;
import com.zensario.ai.domain.AIModel;
import com.zensario.ai.domain.IconRecommender;
import com.zensario.base.controller.BaseController;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

public class IconController extends BaseController {

	public JsonArray suggest(AIAssistant assistant, JsonObject postData) {
		// A user without access gets 401 and an assistant of another type gets 400; only then is
		// the recommender built.
		if (!assistant.isAccessibleToCurrentUser()) {
			throw ErrorType.ERROR_401.newException();
		}
		if (assistant.isNotOfType(AIAssistantType.ICON_SUGGESTER)) {
			throw ErrorType.ERROR_400.newException();
		}
		IconRecommender recommender = new IconRecommender(assistant);
		String description = postData.getString("prompt");
		AIModel model = assistant.getModel();
		return recommender.recommendIcons(description, model);
	}

}
