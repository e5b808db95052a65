/*
 * Collects everything one model request needs, and the provider clients read it through the
 * getters: a fixed system text, a growing user text, tool definitions, and recorded tool calls and
 * results. appendSpaced and appendLine extend both text and instructions, while loadHistory and
 * appendInput add only to text. Prior messages are replayed in insertion order, so a tool result
 * should be added after its call. buildLog turns the same state into an AILog whose request JSON
 * holds the payload plus system, instructions, history, prior messages and tools.
 */
package com.zensario.ai.prompt;

import com.zensario.ai.chatbot.JobType;
import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.AIAssistantType;
import com.zensario.ai.domain.AILog;
import com.zensario.ai.domain.AIModel;
import com.zensario.ai.domain.ContinuationMerger;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Prompt {
	
	private final String system;
	private String text;
	/**
	 * Gets only what appendSpaced and appendLine add, or the stored prompt in the second
	 * constructor; history and input never reach it. It is logged as instructions.
	 */
	private String instructions = StringUtils.EMPTY;
	/**
	 * Set from the last input by appendInput or setProcessor. When present, buildLog starts its
	 * payload from this object's original text instead of system plus text.
	 */
	private ContinuationMerger processor;
	private final AIAssistant assistant;
	private final AIModel model;
	private final List<ToolDefinition> tools = new ArrayList<>();
	private final List<JsonObject> priorMessages = new ArrayList<>();
	/**
	 * Kept only when loadHistory receives a non-empty array, and used only to add history to the
	 * log.
	 */
	private JsonArray history;
	private String correlationId;
	private String sessionId;
	private JobType jobType;
	private String jobName;

	public Prompt(String system, AIAssistant assistant) {
		this.system = system;
		this.text = StringUtils.EMPTY;
		this.assistant = assistant;
		this.model = assistant == null ? null : assistant.getModel();
	}
	
	/**
	 * Rebuilds a prompt from a stored result. The stored prompt becomes both text and
	 * instructions, the system is empty, and with no assistant the log type is TEST.
	 */
	public Prompt(JsonObject result, AIModel model) {
		this.system = StringUtils.EMPTY;
		this.text = result.getString("prompt");
		this.instructions = StringUtils.defaultString(this.text, StringUtils.EMPTY);
		this.assistant = null;
		this.model = model;
	}
	
	/**
	 * A prompt without an assistant is always loggable.
	 */
	public final boolean isLoggable() {
		return assistant == null || assistant.isLoggable();
	}

	public final void appendSpaced(String input) {
		this.text += ' ';
		this.text += input;
		this.instructions += ' ';
		this.instructions += input;
	}

	public void appendLine(String input) {
		this.text += '\n';
		this.text += input;
		this.instructions += '\n';
		this.instructions += input;
	}

	public final void loadHistory(JsonArray history) {
		if (history == null || history.isEmpty())
			return;

		this.history = history;
		// Each entry adds a User line, an Assistant line, or both, and empty fields are skipped.
		// For example, [{prompt:"Hi",answer:"Hello"}] appends "\nPrevious conversation:\nUser:
		// Hi\nAssistant: Hello".
		this.text += "\nPrevious conversation:";
		history.forEachObject(item -> {
			String prompt = item.getString("prompt");
			String answer = item.getString("answer");
			if (StringUtils.isNotEmpty(prompt))
			    this.text += "\nUser: " + prompt;
			if (StringUtils.isNotEmpty(answer))
			    this.text += "\nAssistant: " + answer;
		});
	}	

	public final void appendInput(String data) {
		this.text += "\nInput: " + data;
		// Each call replaces the previous processor, so only the last input is kept.
		this.processor = ContinuationMerger.create(data);
	}
	
	public final void setProcessor(String data) {
		this.processor = ContinuationMerger.create(data);
	}

	public final void addTool(ToolDefinition tool) {
		tools.add(tool);
	}

	public final void addToolCall(String id, String name, JsonObject input) {
		JsonObject msg = new JsonObject();
		msg.putString("type", "tool_call");
		// A null id is stored as an empty string, so replayed messages always carry an id.
		msg.putString("id", StringUtils.defaultString(id));
		msg.putString("name", name);
		msg.putValue("input", input != null ? input : new JsonObject());
		priorMessages.add(msg);
	}

	public final void addToolResult(String id, String name, String content) {
		JsonObject msg = new JsonObject();
		msg.putString("type", "tool_result");
		msg.putString("id", StringUtils.defaultString(id));
		msg.putString("name", name);
		msg.putString("content", StringUtils.defaultString(content));
		priorMessages.add(msg);
	}

	public final boolean hasTools() {
		return !tools.isEmpty();
	}

	public final String getSystem() {
		return system;
	}

	public final String getText() {
		return text;
	}

	public final List<ToolDefinition> getTools() {
		return tools;
	}

	public final List<JsonObject> getPriorMessages() {
		return priorMessages;
	}

	public final String getCorrelationId() {
		return correlationId;
	}

	public final void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public final String getSessionId() {
		return sessionId;
	}

	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public final void setJobType(JobType jobType) {
		this.jobType = jobType;
	}
	
	public final void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public final AILog buildLog() {
		AILog log = new AILog();
		if (this.model != null) {
			log.setAttribute("R_AI_PROVIDER_ID", this.model.getStringAttribute("R_AI_PROVIDER_ID"));
			log.setModel(this.model.getModelName());
		}
		if (this.assistant != null)
			log.setType(this.assistant.getType());
		else
			log.setType(AIAssistantType.TEST);
		// With no processor the payload equals toString(); with one, it is the merger's original
		// text.
		String payload = this.processor == null ? this.system + this.text : this.processor.getOriginal();
		// Each tool exchange is appended as one line. For example, "[tool_call] search: {"q":"x"}"
		// followed by "[tool_result] search: 3 hits".
		if (!priorMessages.isEmpty()) {
			StringBuilder builder = new StringBuilder(payload);
			for (JsonObject msg : priorMessages) {
				String type = msg.getString("type");
				if ("tool_call".equals(type)) {
					builder.append("\n[tool_call] ").append(msg.getString("name")).append(": ");
					JsonValue inputObj = msg.getObject("input");
					builder.append(inputObj != null ? inputObj.render() : "{}");
				} else if ("tool_result".equals(type)) {
					builder.append("\n[tool_result] ").append(msg.getString("name")).append(": ");
					String content = msg.getString("content");
					builder.append(content != null ? content : "");
				}
			}
			payload = builder.toString();
		}
		// Only chatbot logs merge the payload back through the processor.
		if (log.getType() == AIAssistantType.CHATBOT && this.processor != null)
			payload = this.processor.mergeWith(payload);
		log.setRequest(buildInputJson(payload));
		// A job name takes priority over the job type name when both are set.
		if (StringUtils.isNotBlank(this.jobName)) {
			log.setAttribute("R_JOB", this.jobName);
		} else if (this.jobType != null) {
			log.setAttribute("R_JOB", this.jobType.name());
		}
		return log;
	}
	
	/**
	 * The input is trimmed to empty, and system and instructions are added only when not blank.
	 */
	private JsonObject buildInputJson(String text) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.putString("input", StringUtils.trimToEmpty(text));
		if (StringUtils.isNotBlank(system))
			jsonObject.putString("system", system.trim());
		if (StringUtils.isNotBlank(instructions))
			jsonObject.putString("instructions", instructions.trim());
		if (history != null && !history.isEmpty()) {
			JsonArray historyArray = new JsonArray();
			history.forEachObject(historyItem -> {
				JsonObject historyEntry = new JsonObject();
				for (String key : historyItem.getKeys()) {
					// elementIds entries are dropped. Values read as strings are trimmed, and any
					// others are copied as they are.
					if ("elementIds".equals(key)) continue;
					String val = historyItem.getString(key);
					if (val != null)
						historyEntry.putString(key, val.trim());
					else
						historyEntry.putValue(key, historyItem.getValue(key));
				}
				historyArray.addValue(historyEntry);
			});
			jsonObject.putValue("history", historyArray);
		}
		if (!priorMessages.isEmpty()) {
			JsonArray messagesArray = new JsonArray();
			priorMessages.forEach(msg -> {
				JsonObject logMsg = new JsonObject();
				logMsg.putString("type", msg.getString("type"));
				logMsg.putString("id", msg.getString("id"));
				logMsg.putString("name", StringUtils.trimToEmpty(msg.getString("name")));
				String content = msg.getString("content");
				if (content != null)
					logMsg.putString("content", content.trim());
				JsonObject input = msg.getObject("input");
				if (input != null)
					logMsg.putValue("input", input);
				messagesArray.addValue(logMsg);
			});
			jsonObject.putValue("priorMessages", messagesArray);
		}
		if (!tools.isEmpty()) {
			JsonArray toolsArray = new JsonArray();
			tools.forEach(tool -> {
				JsonObject logTool = new JsonObject();
				logTool.putString("name", StringUtils.trimToEmpty(tool.getName()));
				logTool.putString("description", StringUtils.trimToEmpty(tool.getDescription()));
				logTool.putValue("inputSchema", tool.getInputSchema());
				toolsArray.addValue(logTool);
			});
			jsonObject.putValue("tools", toolsArray);
		}
		return jsonObject;
	}

	@Override
	public String toString() {
		// Ollama sends this concatenation as its whole prompt, with no separator between system
		// and text.
		return this.system + this.text;
	}
}
