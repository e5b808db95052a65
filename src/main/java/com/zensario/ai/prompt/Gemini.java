/*
 * Builds the request and reads the reply for a generateContent endpoint whose URL embeds the model
 * name, by overriding createConnector, getParameter and format. getParameter sends the user text
 * as the first content, and the system text is sent only when the user text is blank. It wraps all
 * tools in one functionDeclarations entry and replays recorded tool calls and results as model and
 * user turns. format reads only the first candidate and returns either its first function call or
 * its collected text, with the model version and token counts.
 */
package com.zensario.ai.prompt;

import com.zensario.ai.domain.AIModel;
import com.zensario.ai.domain.AIProvider;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Gemini extends AiProviderClient {

	@Override
	protected HttpRequest createConnector(AIModel model) {
		AIProvider provider = model.getProvider();
		// With endpoint E and model name M the URL is E/models/M:generateContent, and the key
		// travels in a header.
		HttpRequest connector = getConnector(String.format("%s/models/%s:generateContent",
			provider.getType().getEndPoint(), model.getModelName()));
		connector.addHeader("x-goog-api-key", provider.getApiKey());
		return connector;
	}

	@Override
	protected JsonObject getParameter(AIModel model, Prompt prompt) {
		JsonObject jsonParameter = new JsonObject();
		// falls back to the system text when no user text is present
		String text = StringUtils.isNotBlank(prompt.getText()) ? prompt.getText() : prompt.getSystem();
		// The model name goes into the body with a models/ prefix, in addition to appearing in the
		// URL.
		jsonParameter.putString("model", "models/" + model.getModelName());
		if (prompt.hasTools())
			jsonParameter.putArray("tools", array -> array.addObject(toolsObj -> toolsObj
				.putArray("functionDeclarations",
					funcArray -> prompt.getTools().forEach(toolDef -> funcArray.addObject(obj -> {
						obj.putString("name", toolDef.getName());
						obj.putString("description", toolDef.getDescription());
						obj.putValue("parameters", toolDef.getInputSchema());
					})))));
		jsonParameter.putArray("contents", array -> {
			array.addObject(obj -> {
				obj.putString("role", "user");
				obj.putArray("parts", array1 -> array1.addObject(part -> part.putString("text", text)));
			});
			// A tool call becomes a model turn with a functionCall part, and a tool result becomes
			// a user turn with a functionResponse part. The result is matched by name rather than
			// id, and the result string is wrapped under output. Other entry types are skipped.
			prompt.getPriorMessages().forEach(priorMsg -> {
				String type = priorMsg.getString("type");
				if ("tool_call".equals(type))
					array.addObject(obj -> {
						obj.putString("role", "model");
						obj.putArray("parts", partsArray -> partsArray.addObject(parts -> parts
							.putObject("functionCall", fc -> {
								fc.putString("name", priorMsg.getString("name"));
								JsonObject inputObj = priorMsg.getObject("input");
								// A missing input is sent as an empty args object.
								fc.putValue("args", inputObj != null ? inputObj : new JsonObject());
							})));
					});
				else if ("tool_result".equals(type))
					array.addObject(obj -> {
						obj.putString("role", "user");
						obj.putArray("parts", partsArray -> partsArray.addObject(parts -> parts
							.putObject("functionResponse", fr -> {
								fr.putString("name", priorMsg.getString("name"));
								fr.putObject("response", resp -> resp.putString("output", priorMsg.getString("content")));
							})));
					});
			});
		});
		return jsonParameter;
	}

	@Override
	protected JsonObject format(AIModel model, JsonObject result) {
		JsonObject jsonResult = new JsonObject("model", result.getString("modelVersion"));
		JsonObject usageMetadata = result.getObject("usageMetadata");
		if (usageMetadata != null) {
			jsonResult.putInt("inputTokens", usageMetadata.getInt("promptTokenCount"));
			// Output tokens add the thinking tokens to the candidate tokens; for example, 120
			// candidate and 30 thought tokens report 150.
			jsonResult.putInt("outputTokens",
				usageMetadata.getInt("candidatesTokenCount") + usageMetadata.getInt("thoughtsTokenCount"));
		}
		JsonArray candidates = result.getArray("candidates");
		if (candidates != null && !candidates.isEmpty()) {
			JsonObject firstCandidate = candidates.getObjectAt(0);
			JsonObject contentObj = firstCandidate.getObject("content");
			if (contentObj != null) {
				JsonArray parts = contentObj.getArray("parts");
				if (parts != null) {
					// Only the first function call of the first candidate is returned; later calls
					// and any text parts are ignored.
					for (int i = 0; i < parts.size(); i++) {
						JsonObject part = parts.getObjectAt(i);
						JsonObject functionCall = part.getObject("functionCall");
						if (functionCall != null) {
							// the function name doubles as the call id
							String fcName = functionCall.getString("name");
							jsonResult.putString("toolCallId", fcName);
							jsonResult.putString("toolCallName", fcName);
							JsonObject argsObj = functionCall.getObject("args");
							jsonResult.putValue("toolCallInput", argsObj != null ? argsObj : new JsonObject());
							return jsonResult;
						}
					}
					List<String> texts = new ArrayList<>();
					// Parts without a text field are skipped. One text part yields content,
					// several yield contents, and none leaves both unset.
					parts.forEachObject(obj -> {
						String text = obj.getString("text");
						if (text != null) texts.add(text);
					});
					if (texts.size() == 1)
						jsonResult.putString("content", texts.get(0));
					else if (texts.size() > 1)
						jsonResult.putArray("contents", arr -> texts.forEach(arr::addString));
				}
			}
		}
		return jsonResult;
	}
}
