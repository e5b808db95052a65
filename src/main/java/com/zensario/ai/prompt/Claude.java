/*
 * Builds the request and reads the reply for a messages-style chat endpoint by overriding
 * createConnector, getParameter and format. The connector carries the provider's API key and a
 * fixed API-version header. getParameter turns a Prompt into a JSON body: the system text as a
 * top-level field, the tool definitions, and a message list of the user text followed by the
 * recorded tool calls and results. format reduces the reply to a common result holding the model,
 * token counts, and either one tool call or the text.
 */
package com.zensario.ai.prompt;

import com.zensario.ai.domain.AIModel;
import com.zensario.ai.domain.AIProvider;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

public class Claude extends AiProviderClient {

	@Override
	protected HttpRequest createConnector(AIModel model) {
		AIProvider provider = model.getProvider();
		HttpRequest connector = getConnector(provider.getType().getEndPoint());
		connector.addHeader("x-api-key", provider.getApiKey());
		connector.addHeader("anthropic-version", "2023-06-01");
		return connector;
	}

	@Override
	protected JsonObject getParameter(AIModel model, Prompt prompt) {
		JsonObject jsonParameter = new JsonObject();
		jsonParameter.putString("model", model.getModelName());
		// The output cap is fixed at 4096 tokens whatever the model.
		jsonParameter.putInt("max_tokens", 4096);
		jsonParameter.putString("system", prompt.getSystem());
		if (prompt.hasTools())
			jsonParameter.putArray("tools",
				array -> prompt.getTools().forEach(toolDef -> array.addObject(obj -> {
					obj.putString("name", toolDef.getName());
					obj.putString("description", toolDef.getDescription());
					obj.putValue("input_schema", toolDef.getInputSchema());
				})));
		// The user message comes first, and the prior tool exchanges follow in the order they were
		// recorded. Each tool_call becomes an assistant message with a tool_use block, and each
		// tool_result becomes a user message with a tool_result block; the two are linked by the
		// same id. Entries of any other type are skipped.
		jsonParameter.putArray("messages", array -> {
			array.addObject(obj -> {
				obj.putString("role", "user");
				obj.putString("content", prompt.getText());
			});
			prompt.getPriorMessages().forEach(priorMsg -> {
				String type = priorMsg.getString("type");
				if ("tool_call".equals(type))
					array.addObject(obj -> {
						obj.putString("role", "assistant");
						obj.putArray("content", contentArray -> contentArray.addObject(item -> {
							item.putString("type", "tool_use");
							item.putString("id", priorMsg.getString("id"));
							item.putString("name", priorMsg.getString("name"));
							item.putValue("input", priorMsg.getObject("input"));
						}));
					});
				else if ("tool_result".equals(type))
					array.addObject(obj -> {
						obj.putString("role", "user");
						obj.putArray("content", contentArray -> contentArray.addObject(item -> {
							item.putString("type", "tool_result");
							item.putString("tool_use_id", priorMsg.getString("id"));
							item.putString("content", priorMsg.getString("content"));
						}));
					});
			});
		});
		return jsonParameter;
	}

	@Override
	protected JsonObject format(AIModel model, JsonObject result) {
		JsonObject jsonResult = new JsonObject("model", result.getString("model"));
		JsonObject usage = result.getObject("usage");
		if (usage != null) {
			jsonResult.putInt("inputTokens", usage.getInt("input_tokens"));
			jsonResult.putInt("outputTokens", usage.getInt("output_tokens"));
		}
		JsonArray contentArray = result.getArray("content");
		if (contentArray != null) {
			// a tool call takes precedence over any text blocks
			for (int i = 0; i < contentArray.size(); i++) {
				JsonObject block = contentArray.getObjectAt(i);
				if ("tool_use".equals(block.getString("type"))) {
					jsonResult.putString("toolCallId", block.getString("id"));
					jsonResult.putString("toolCallName", block.getString("name"));
					JsonObject inputObj = block.getObject("input");
					// An absent input is replaced by an empty object, so a returned tool call
					// always has toolCallInput.
					jsonResult.putValue("toolCallInput", inputObj != null ? inputObj : new JsonObject());
					return jsonResult;
				}
			}
			// No block is tool_use at this point. One block yields content and several yield a
			// contents array of their text fields; an empty array sets neither.
			if (contentArray.size() == 1) {
				jsonResult.putString("content", contentArray.getObjectAt(0).getString("text"));
			} else if (contentArray.size() > 1) {
				jsonResult.putArray("contents", arr -> contentArray
					.forEachObject(textPart -> arr.addString(textPart.getString("text"))));
			}
		}
		return jsonResult;
	}
}
