/*
 * Provider types, each with a display label, a chat end point and an embeddings end point fixed in
 * code. A null end point means the type has no built-in address for that call: OLLAMA has neither
 * and relies on the provider's stored URL, VOYAGE_AI has only embeddings, and three chat types
 * have no embeddings address. One constant uses a single base address for both.
 */
package com.zensario.ai.domain;

import com.zensario.json.JsonObject;

public enum AIProviderType {

	CLAUDE("Claude", "https://api.anthropic.com/v1/messages", null),
	GEMINI("Gemini", "https://generativelanguage.googleapis.com/v1beta", "https://generativelanguage.googleapis.com/v1beta"),
	GROK("Grok", "https://api.x.ai/v1/chat/completions", null),
	// no base url, user's endpoint is the base url
	OLLAMA("Ollama", null, null),
	OPEN_AI("OpenAI", "https://api.openai.com/v1/chat/completions", "https://api.openai.com/v1/embeddings"),
	OPEN_ROUTER("OpenRouter", "https://openrouter.ai/api/v1/chat/completions", null),

	VOYAGE_AI("Voyage AI", null, "https://api.voyageai.com/v1/embeddings");
	// end-points can't be updated by users
	private final String label;
	/**
	 * Chat end point; null for types with no fixed chat address.
	 */
	private final String endPoint;
	private final String embeddingsEndPoint;

	AIProviderType(String name, String endPoint, String embeddingsEndPoint) {
		this.label = name;
		this.endPoint = endPoint;
		this.embeddingsEndPoint = embeddingsEndPoint;
	}

	/**
	 * Get the API end point of the AI provider
	 * 
	 * @return end point
	 */
	public final String getEndPoint() {
		return this.endPoint;
	}
	
	public final String getEmbeddingsEndPoint() {
        return this.embeddingsEndPoint;
    }

	/**
	 * Returns the label given in the constant's declaration, with no translation lookup.
	 */
	public final String i18n() {
		return this.label;
	}
	
	public final JsonObject toJson() {
        final JsonObject json = new JsonObject();
        json.putString("value", toString());
        json.putString("name", i18n());
        return json;
    }
}
