/*
 * Embeds texts through the Gemini API with one POST per text, authenticating with the provider's
 * API key, and builds the shared result shape from the replies.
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

public final class GeminiEmbedder extends Embedder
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
            // The model name goes into the path, so a model named m is posted to the endpoint
            // followed by /models/m:embedContent.
            final String url = String.format("%s/models/%s:embedContent", provider.getType().getEndPoint(), model.getModelName());
            final HttpRequest request;
            (request = new HttpRequest(url, HttpMethod.POST)).addHeader("User-Agent", Preference.USER_AGENT.getString());
            request.addHeader("x-goog-api-key", provider.getApiKey());
            request.addHeader("Content-Type", "application/json; charset=UTF-8");

            request.setJsonBody(JsonConverter.buildObject(o -> {
                o.putString("model", "models/" + model.getModelName());
                o.putObject("content", c -> c.putArray("parts", a -> a.addObject(p -> p.putString("text", text))));
                // The mode argument is not used; every request asks for the SEMANTIC_SIMILARITY
                // task with 768-dimension vectors.
                o.putString("task_type", "SEMANTIC_SIMILARITY");
                o.putInt("output_dimensionality", 768);
            }));

            final JsonObject embedResult;
            // A reply without an embedding key stores an empty vector, so each text still gets an
            // entry with its index.
            embedding.putValue("embedding", (embedResult = request.toJson()).hasKey("embedding")
                ? embedResult.getObject("embedding").getArray("values") : new JsonArray());
            embeddings.addValue(embedding);
            // inputTokens here is the sum of the texts' lengths in characters, not a count
            // reported by the service.
            inputTokens += text.length();
        }
        return new JsonObject(
            "model", model.getModelName(), "inputTokens", inputTokens, "embeddings", embeddings);
    }
}
