/*
 * Chooses the embedding implementation from the model's provider type and forwards the texts to
 * it. Each implementation returns JSON with a model name, an inputTokens count and an embeddings
 * array of index and vector objects.
 */
package com.zensario.ai.embedding;

import com.zensario.ai.domain.AIModel;
import com.zensario.ai.domain.AIProviderType;
import com.zensario.json.JsonObject;

import java.util.Objects;

public abstract class Embedder
{
    //  B U S I N E S S   L O G I C  //
    abstract JsonObject embedTexts(EmbedderMode mode, AIModel model, String... texts);

    private static Embedder forModel(AIModel model)
    {
        final AIProviderType type = model.getProvider().getType();
        if (type == AIProviderType.GEMINI)
            return new GeminiEmbedder();
        if (type == AIProviderType.OLLAMA)
            return new OllamaEmbedder();
        if (type == AIProviderType.OPEN_AI)
            return new OpenAiEmbedder();
        if (type == AIProviderType.VOYAGE_AI)
            return new VoyageEmbedder();
        return null;
    }

    public static JsonObject embed(EmbedderMode mode, AIModel model, String... texts)
    {
        // For provider types with no implementation, forModel returns null and this throws
        // NullPointerException.
        return Objects.requireNonNull(forModel(model)).embedTexts(mode, model, texts);
    }
}
