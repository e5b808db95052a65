/*
 * Embeds all texts in one POST to the provider type's embeddings endpoint with bearer
 * authorization and converts the reply into the result shape the other embedders also return. The
 * mode argument does not change the request.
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

public final class VoyageEmbedder extends Embedder
{
    //  I M P L E M E N T A T I O N   M E T H O D S  //
    @Override
    public final JsonObject embedTexts(EmbedderMode mode, AIModel model, String... texts)
    {
        final AIProvider provider = model.getProvider();
        final HttpRequest request;
        (request = new HttpRequest(provider.getType().getEmbeddingsEndPoint(), HttpMethod.POST)).addHeader(
            "User-Agent", Preference.USER_AGENT.getString());
        request.addHeader("Authorization", "Bearer " + provider.getApiKey());
        request.addHeader("Content-Type", "application/json; charset=UTF-8");
        request.setJsonBody(JsonConverter.buildObject(o -> {
            o.putString("model", model.getModelName());
            o.putArray("input", a -> {for (final String text : texts) a.addString(text);});
        }));
        final JsonObject embedResult = request.toJson(), result;
        // Records the model name the service reports back.
        result = new JsonObject("model", embedResult.getString("model"));
        JsonObject object;
        if ((object = embedResult.getObject("usage")) != null)
            result.putInt("inputTokens", object.getInt("total_tokens"));
        JsonArray array;
        // Each data entry becomes an object with its index and vector; a missing data array leaves
        // out the embeddings key, which Batch.readEmbedding then ignores.
        if ((array = embedResult.getArray("data")) != null)
            result.putArray("embeddings", a -> array.forEachObject(e -> a.addObject(
                o -> {
                    o.putInt("index", e.getInt("index"));
                    o.putValue("embedding", e.getArray("embedding"));
                })));
        return result;
    }
}
