/*
 * Describes a tool the model may call by its name, description and JSON input schema. The Claude,
 * Gemini and OpenAI clients copy it into their requests, and Prompt copies it into its log. The
 * two-argument constructor and schema() both produce an object schema with empty properties;
 * schema() can also list required parameter names.
 */
package com.zensario.ai.prompt;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

public class ToolDefinition {

	private final String name;
	private final String description;
	private final JsonObject inputSchema;

	public ToolDefinition(String name, String description) {
		JsonObject schema = new JsonObject();
		schema.putString("type", "object");
		schema.putValue("properties", new JsonObject());
		this.name = name;
		this.description = description;
		this.inputSchema = schema;
	}

	/**
	 * The schema is stored as given, with no check.
	 */
	public ToolDefinition(String name, String description, JsonObject inputSchema) {
		this.name = name;
		this.description = description;
		this.inputSchema = inputSchema;
	}

	public static JsonObject schema(String... requiredParams) {
		JsonObject schema = new JsonObject();
		schema.putString("type", "object");
		schema.putValue("properties", new JsonObject());
		// With no arguments the required key is omitted; schema("query","limit") gives required
		// ["query","limit"].
		if (requiredParams.length > 0) {
			JsonArray required = new JsonArray();
			for (String param : requiredParams)
				required.addString(param);
			schema.putValue("required", required);
		}
		return schema;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public JsonObject getInputSchema() {
		return inputSchema;
	}
}
