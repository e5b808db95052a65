/*
 * Embeds texts through an Ollama server with one POST per text to its /api/embeddings route and
 * builds the shared result shape from the replies. The address comes from the provider's
 * configured URL and no authorization header is sent.
 */
package com.zensario.ai.embedding;

import com.zensario.ai.domain.AIModel;
import com.zensario.ai.domain.AIProvider;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;

public final class OllamaEmbedder extends Embedder
{
    //  I M P L E M E N T A T I O N   M E T H O D S  //
    @Override
    public final JsonObject embedTexts(EmbedderMode mode, AIModel model, String... texts)
    {
        int inputTokens = 0;
        final JsonArray embeddings = new JsonArray();

        for (int i = 0; i < texts.length; i++)
        {
            final String text = texts[i];
            final JsonObject embedding;
            (embedding = new JsonObject()).putInt("index", i);

            final AIProvider provider = model.getProvider();
            final String url = String.format("%s/api/embeddings", provider.getUrl());
            final HttpRequest request;
            (request = new HttpRequest(url, HttpMethod.POST)).addHeader("User-Agent", Preference.USER_AGENT.getString());
            request.addHeader("Content-Type", "application/json; charset=UTF-8");

            request.setJsonBody(JsonConverter.buildObject(o -> {
                o.putString("model", model.getModelName());
                // The mode picks the prefix: a query "cats" is sent as "search_query: cats", while
                // indexed text gets "search_document: " instead.
                if (mode == EmbedderMode.QUERY)
                    o.putString("prompt", "search_query: " + text);
                else
                    o.putString("prompt", "search_document: " + text);
            }));

            final JsonObject embedResult;
            // The vector sits directly under embedding; when it is missing an empty array is
            // stored so each text keeps its indexed entry.
            embedding.putValue("embedding", (embedResult = request.toJson()).hasKey("embedding")
                ? embedResult.getArray("embedding") : new JsonArray());
            embeddings.addValue(embedding);
            // Counts characters of each text, not tokens reported by the server.
            inputTokens += text.length();
        }
        return new JsonObject(
            "model", model.getModelName(), "inputTokens", inputTokens, "embeddings", embeddings);
    }
}
