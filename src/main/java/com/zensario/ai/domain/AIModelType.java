/*
 * Catalog of model types. Each constant pairs a provider type with a fixed model identifier and an
 * embedder flag, and the two-argument constructor sets that flag to false. The two custom
 * constants have neither provider nor identifier, and AIModel supplies their name instead. support
 * compares a stored provider's type with the constant's provider type, and AIModel and the JSON
 * helpers read the identifier and flag.
 */
package com.zensario.ai.domain;

import com.zensario.json.JsonObject;

public enum AIModelType {

	// custom model names
	CUSTOM_MODEL(null, null),
	/**
	 * Custom entry for embeddings; its true flag marks a user-named model as an embedder.
	 */
	CUSTOM_EMBEDDING_MODEL(null, null, true),
	
    // claude models
    CLAUDE_OPUS_4_0(AIProviderType.CLAUDE, "claude-opus-4-0"),
    CLAUDE_SONNET_4_0(AIProviderType.CLAUDE, "claude-sonnet-4-0"),
    CLAUDE_HAIKU_3_5(AIProviderType.CLAUDE, "claude-3-5-haiku-latest"),
    
    // gemini models
    GEMINI_2_5_PRO(AIProviderType.GEMINI, "gemini-2.5-pro"),
    GEMINI_2_5_FLASH(AIProviderType.GEMINI, "gemini-2.5-flash"),
    GEMINI_2_5_FLASH_LITE(AIProviderType.GEMINI, "gemini-2.5-flash-lite"),
    
    GEMINI_EMBEDDING_001(AIProviderType.GEMINI, "gemini-embedding-001", true),
    
    // grok models
    GROK_3(AIProviderType.GROK, "grok-3"),
    GROK_3_MINI(AIProviderType.GROK, "grok-3-mini"),
    GROK_4(AIProviderType.GROK, "grok-4"),
    
    // openai models
    GPT_5(AIProviderType.OPEN_AI, "gpt-5"),
    GPT_5_MINI(AIProviderType.OPEN_AI, "gpt-5-mini"),
    GPT_5_NANO(AIProviderType.OPEN_AI, "gpt-5-nano"),
    GPT_4_1(AIProviderType.OPEN_AI, "gpt-4.1"),
    GPT_4_1_MINI(AIProviderType.OPEN_AI, "gpt-4.1-mini"),
    GPT_4_1_NANO(AIProviderType.OPEN_AI, "gpt-4.1-nano"),
    GPT_4O(AIProviderType.OPEN_AI, "gpt-4o"),
    
    // openai embedding models
    TEXT_EMBEDDING_3_SMALL(AIProviderType.OPEN_AI, "text-embedding-3-small", true),
    TEXT_EMBEDDING_3_LARGE(AIProviderType.OPEN_AI, "text-embedding-3-large", true),
    
    // voyage models
    VOYAGE_3_5(AIProviderType.VOYAGE_AI, "voyage-3.5", true),
    VOYAGE_3_5_LITE(AIProviderType.VOYAGE_AI, "voyage-3.5-lite", true),
    
    // ollama models
    DEEP_SEEK_R1_1_5_B(AIProviderType.OLLAMA, "deepseek-r1:1.5b"),
    LLAMA3_2_1B (AIProviderType.OLLAMA, "llama3.2:1b"),

    // ollama embedding model
    NOMIC_EMBED_TEXT(AIProviderType.OLLAMA, "nomic-embed-text", true);
    
    /**
     * Fixed identifier returned by getModel; null for the custom constants.
     */
    private final String model;
	private final AIProviderType provider;
	private final boolean embedder; 

	/**
	 * Sets embedder to false, so only constants declared with an explicit true are embedding
	 * models.
	 */
	AIModelType(AIProviderType provider, String model) {
	    this(provider, model, false);
	}
	
	AIModelType(AIProviderType provider, String model, boolean embedder) {
		this.provider = provider;
		this.model = model;
		this.embedder = embedder;
	}

	/**
	 * Takes a non-null provider; true when its type equals this constant's provider type.
	 */
	public final boolean support(AIProvider aiProvider) {
		return aiProvider.getType() == provider;
	}
	
	public final boolean isCustom() {
		return this == CUSTOM_MODEL || this == CUSTOM_EMBEDDING_MODEL;
	}

	public final String getModel() {
		return model;
	}
	
	public final boolean isEmbedder() {
	    return this.embedder;
	}
	
	/**
	 * For the custom constants 'name' is null, since they have no fixed identifier.
	 */
	public final JsonObject toJson() {
        final JsonObject json = new JsonObject();
        json.putString("value", toString());
        json.putString("name", getModel());
        return json;
    }
}
