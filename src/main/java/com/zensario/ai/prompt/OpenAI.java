/*
 * Builds the request and reads the reply for a chat-completions style endpoint by overriding
 * createConnector, getParameter and format; Grok inherits all of it. The key goes in a bearer
 * Authorization header, and the body asks the provider not to store the exchange. Tools are
 * wrapped as function entries, and messages run system, user, then the recorded tool calls and
 * results. format reads only the first choice and returns its first tool call when the finish
 * reason says so; otherwise it returns the message content, along with model and token counts.
 */
package com.zensario.ai.prompt;

import com.zensario.ai.domain.AIModel;
import com.zensario.ai.domain.AIProvider;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.json.JsonValue;

import org.apache.commons.lang3.StringUtils;

public class OpenAI extends AiProviderClient {

	@Override
	protected HttpRequest createConnector(AIModel model) {
		AIProvider provider = model.getProvider();
		HttpRequest connector = getConnector(provider.getType().getEndPoint());
		connector.addHeader("Authorization", "Bearer " + provider.getApiKey());
		return connector;
	}

	@Override
	protected JsonObject getParameter(AIModel model, Prompt prompt) {
		JsonObject jsonParameter = new JsonObject();
		jsonParameter.putString("model", model.getModelName());
		jsonParameter.putBoolean("store", false);
		if (prompt.hasTools())
			jsonParameter.putArray("tools",
				array -> prompt.getTools().forEach(toolDef -> array.addObject(obj -> {
					obj.putString("type", "function");
					obj.putObject("function", func -> {
						func.putString("name", toolDef.getName());
						func.putString("description", toolDef.getDescription());
						func.putValue("parameters", toolDef.getInputSchema());
					});
				})));
		// System and user text go as two separate messages ahead of the tool exchanges, which
		// follow in the order recorded. Other entry types are skipped.
		jsonParameter.putArray("messages", array -> {
			array.addObject(obj -> {
				obj.putString("role", "system");
				obj.putString("content", prompt.getSystem());
			});
			array.addObject(obj -> {
				obj.putString("role", "user");
				obj.putString("content", prompt.getText());
			});
			prompt.getPriorMessages().forEach(priorMsg -> {
				String type = priorMsg.getString("type");
				if ("tool_call".equals(type))
					array.addObject(obj -> {
						obj.putString("role", "assistant");
						obj.putArray("tool_calls", tcArray -> tcArray.addObject(tc -> {
							tc.putString("id", priorMsg.getString("id"));
							tc.putString("type", "function");
							tc.putObject("function", func -> {
								func.putString("name", priorMsg.getString("name"));
								// arguments are sent as a serialized JSON string
								JsonValue inputObj = priorMsg.getObject("input");
								func.putString("arguments", inputObj != null ? inputObj.render() : "{}");
							});
						}));
					});
				else if ("tool_result".equals(type))
					array.addObject(obj -> {
						// A tool result uses the tool role and points back to its call through
						// tool_call_id, which holds the id recorded for that call.
						obj.putString("role", "tool");
						obj.putString("tool_call_id", priorMsg.getString("id"));
						obj.putString("content", priorMsg.getString("content"));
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
			jsonResult.putInt("inputTokens", usage.getInt("prompt_tokens"));
			jsonResult.putInt("outputTokens", usage.getInt("completion_tokens"));
		}
		JsonArray choices = result.getArray("choices");
		if (choices != null && !choices.isEmpty()) {
			JsonObject choice = choices.getObjectAt(0);
			String finishReason = choice.getString("finish_reason");
			JsonObject message = choice.getObject("message");
			// A tool call is reported only when the finish reason is tool_calls; otherwise the
			// message content is used even if tool calls are present.
			if ("tool_calls".equals(finishReason) && message != null) {
				JsonArray toolCalls = message.getArray("tool_calls");
				if (toolCalls != null && !toolCalls.isEmpty()) {
					// When the model asks for several tool calls, only the first is taken.
					JsonObject tc = toolCalls.getObjectAt(0);
					jsonResult.putString("toolCallId", tc.getString("id"));
					JsonObject fn = tc.getObject("function");
					if (fn != null) {
						jsonResult.putString("toolCallName", fn.getString("name"));
						String argsStr = fn.getString("arguments");
						// Arguments arrive as a JSON string and are parsed back into an object; a
						// blank string becomes an empty object.
						JsonObject input = StringUtils.isNotBlank(argsStr) ? new JsonParser(argsStr).parseObject() : new JsonObject();
						jsonResult.putValue("toolCallInput", input);
					}
					// This returns even if the function object was missing, which leaves only
					// toolCallId set.
					return jsonResult;
				}
			}
			if (message != null)
				jsonResult.putString("content", message.getString("content"));
		}
		return jsonResult;
	}
}
