/*
 * Splits a chapter's elements into batches, embeds each batch's Markdown in INDEX mode through the
 * provider-specific Embedder, and returns one JSON record per batch. Batches whose hash is in the
 * caller's cache reuse the stored vector and add no tokens; the cache is only read here.
 */
package com.zensario.ai.embedding;

import com.zensario.ai.domain.AIModel;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.work.ProgressTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ChapterEmbedder
{
    private final AIModel model;
    private final List<ChapterElement> elements;
    private final ProgressTracker progress;
    /**
     * Accumulates across every embedAll call on this instance and is never reset.
     */
    private int tokenCount;

    //  C O N S T R U C T O R  //
    public ChapterEmbedder(AIModel model, List<ChapterElement> elements, ProgressTracker progress)
    {
        this.elements = elements;
        this.model = model;
        this.progress = progress;
    }

    //  A C C E S S O R S  //
    public final int getTokenCount() {return tokenCount;}

    //  B U S I N E S S    L O G I C  //
    public final JsonArray embedAll(Map<String,JsonArray> cache)
    {
        final List<Batch> batches = new ArrayList<>();

        Batch batch = null;
        for (final ChapterElement element : elements)
        {
            // Objects are not embedded but still advance progress by one, so together with each
            // batch's element count the progress total equals the element count.
            if (element.isObject())
                progress.increment();
            else if (batch == null || !batch.accepts(element))
                batches.add(batch = new Batch(element));
            else
                batch.add(element);
        }

        final JsonArray result = new JsonArray();
        batches.forEach(b -> {
            b.prepare();
            JsonObject embedResult;
            final String hash = b.getHash();
            if (cache.containsKey(hash))
                b.setEmbedding(cache.get(hash));
            else if ((embedResult = Embedder.embed(EmbedderMode.INDEX, model, b.getContent())) != null)
            {
                tokenCount += embedResult.getInt("inputTokens");
                b.readEmbedding(embedResult);
            }
            result.addValue(b.toJson());
            progress.add(b.getElementCount());
        });
        return result;
    }
}
