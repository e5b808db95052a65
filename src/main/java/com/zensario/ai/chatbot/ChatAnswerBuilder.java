/*
 * Answers a chat turn from a JSON payload by building a prompt from the supplied contents and the
 * tools array, running it on the assistant's model, and passing the reply through a tool-call
 * loop. The loop's result either becomes a clarifying question or goes on to optional
 * self-correction and then to ResponseBuilder. The tools array is fixed at construction and shared
 * by both entry points. answerFromPrompt skips the empty-input check and the tool loop, and always
 * builds its prompt with tool use switched off.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.prompt.AiProviderClient;
import com.zensario.ai.prompt.Prompt;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

final class ChatAnswerBuilder {
	private final JsonArray tools;

	ChatAnswerBuilder(JsonArray jTools) {
		// A null or empty argument becomes a new empty array, so the later isEmpty and forEach
		// calls never need a null guard.
		this.tools = (jTools != null && !jTools.isEmpty()) ? jTools : new JsonArray();
	}

	final JsonObject answer(AIAssistant assistant, JsonObject jPayload, Locale locale) {
		JsonArray jContents = jPayload.getArray("contents");
		boolean hasContent = jContents != null && !jContents.isEmpty();
		// With no contents and no tools there is nothing to answer from, so an empty object is
		// returned and the model is never called.
		if (!hasContent && tools.isEmpty()) {
			return new JsonObject();
		}
		if (jContents == null) {
			jContents = new JsonArray();
		}
		// The LinkedHashSet drops duplicate content strings and keeps their first-seen order. The
		// same set is handed to the tool loop and read again afterwards, so whatever it holds then
		// is what self-correction sees.
		Set<String> contents = new LinkedHashSet<String>();
		jContents.forEachString(contents::add);
		String prompt = jPayload.getString("prompt");
		String sessionId = jPayload.getString("sessionId");
		String parentLogId = jPayload.getString("parentLogId");
		// The language is named in English whatever the default locale is; for example,
		// Locale.GERMAN gives "German".
		String lang = locale.getDisplayLanguage(Locale.ENGLISH);
		Prompt promptObj = PromptFactory.buildAnswerPrompt(assistant, tools, prompt, jContents, lang, parentLogId, sessionId, assistant.getConfigBoolean("useToolUse", false));
		JsonObject result = AiProviderClient.run(assistant.getModel(), promptObj);
		ToolLoopResult toolResult = new ToolCallLoop(assistant, new SearchToolExecutor(tools)).answerWithToolUse(result, promptObj, jPayload, sessionId, contents);
		// A clarifying result always returns "question", which is empty when the tool input is
		// missing. "logId", "references", "options" and "bookIds" are added only when they are
		// present, and the arrays only when they are non-empty.
		if (toolResult.clarifying) {
			JsonArray jReferences = jPayload.getArray("references");
			JsonObject jClarification = toolResult.result.getObject("toolCallInput");
			String logId = toolResult.result.getString("logId");
			String question = (jClarification != null) ? StringUtils.trimToEmpty(jClarification.getString("question")) : "";
			JsonObject response = new JsonObject("question", question);
			if (StringUtils.isNotBlank(logId)) {
				response.putString("logId", logId);
			}
			if (jReferences != null) {
				response.putValue("references", jReferences);
			}
			if (jClarification != null) {
				JsonArray jOptions = jClarification.getArray("options");
				if (jOptions != null && !jOptions.isEmpty()) {
					response.putValue("options", jOptions);
				}
				JsonArray jBookIds = jClarification.getArray("bookIds");
				if (jBookIds != null && !jBookIds.isEmpty()) {
					response.putValue("bookIds", jBookIds);
				}
			}
			return response;
		}
		// The array is rebuilt from the set after the tool loop rather than reused from the
		// payload.
		JsonArray jContentArray = new JsonArray();
		contents.forEach(jContentArray::addString);
		JsonObject finalResult = toolResult.result;
		if (assistant.getConfigBoolean("useSelfCorrection", false)) {
			finalResult = AnswerRefiner.refineAnswer(assistant, prompt, jContentArray, lang, finalResult, sessionId);
		}
		return ResponseBuilder.toResponse(assistant, finalResult, jPayload.getArray("references"));
	}

	final JsonObject answerFromPrompt(AIAssistant assistant, String prompt, JsonArray jContentArray, JsonArray jReferences, Locale locale, String sessionId, String parentLogId) {
		String lang = locale.getDisplayLanguage(Locale.ENGLISH);
		Prompt promptObj = PromptFactory.buildAnswerPrompt(assistant, tools, prompt, jContentArray, lang, parentLogId, sessionId, false);
		JsonObject result = AiProviderClient.run(assistant.getModel(), promptObj);
		if (assistant.getConfigBoolean("useSelfCorrection", false)) {
			result = AnswerRefiner.refineAnswer(assistant, prompt, jContentArray, lang, result, sessionId);
		}
		return ResponseBuilder.toResponse(assistant, result, jReferences);
	}
}
