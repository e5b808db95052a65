/*
 * Sends one non-streaming generate request to the provider's own URL and maps the reply to model,
 * token counts and content. The Prompt is flattened to system plus text through toString, so tools
 * and recorded tool calls are not sent.
 */
package com.zensario.ai.prompt;

import com.zensario.ai.domain.AIModel;
import com.zensario.ai.domain.AIModelType;
import com.zensario.ai.domain.AIProvider;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.json.JsonObject;

public class Ollama extends AiProviderClient {

	@Override
	protected HttpRequest createConnector(AIModel model) {
		AIProvider provider = model.getProvider();
		// The URL is built from the provider's url field, not from its type's endpoint.
		String url = provider.getUrl() + "/api/generate";
		HttpRequest connector = getConnector(url);
		connector.addHeader("Authorization", "Bearer " + provider.getApiKey());
		return connector;
	}

	@Override
	protected JsonObject getParameter(AIModel model, Prompt prompt) {
		JsonObject jsonParameter = new JsonObject();
		jsonParameter.putString("model", model.getModelName());
		jsonParameter.putString("prompt", prompt.toString());
		// Streaming is turned off so the whole answer comes back as one JSON object.
		jsonParameter.putBoolean("stream", false);
		return jsonParameter;
	}

	@Override
	protected JsonObject format(AIModel model, JsonObject result) {
		JsonObject jsonResult = new JsonObject("model", result.getString("model"));
		jsonResult.putInt("inputTokens", result.getInt("prompt_eval_count"));
		jsonResult.putInt("outputTokens", result.getInt("eval_count"));
		String answer = result.getString("response");
		// drop the leading reasoning block of the DeepSeek R1 model
		if (answer != null && model.getType() == AIModelType.DEEP_SEEK_R1_1_5_B && answer.startsWith("<think>")) {
			// For example, "<think>abc</think>Hi" becomes "Hi". If the closing tag is missing, the
			// answer is kept whole, opening tag included.
			int pos = answer.indexOf("</think>");
			if (pos != -1)
				answer = answer.substring(pos + "</think>".length());
		}
		jsonResult.putString("content", answer);
		return jsonResult;
	}
}
