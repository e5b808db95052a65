/*
 * Groups consecutive chapter elements into one unit of text for embedding, renders it to Markdown,
 * and carries its SHA-256 hash and vector for serialization. Elements go in through accepts and
 * add. Because add clears the cached content and hash, prepare must run after the last add and
 * before getHash or toJson; the hash is the key for reusing earlier embeddings.
 */
package com.zensario.ai.embedding;

import com.zensario.base.tool.security.Algorithm;
import com.zensario.base.tool.security.Hasher;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.markdown.domain.ChapterMarkdownRenderer;

import java.util.ArrayList;
import java.util.List;

final class Batch
{
    private final List<ChapterElement> elements;
    /**
     * Running sum of the character lengths of the elements' text; elements without text add
     * nothing.
     */
    private int textLength;
    private String hash;
    private String content;
    private JsonArray embedding;

    Batch(ChapterElement element)
    {
        elements = new ArrayList<>();
        add(element);
    }

    //  B U S I N E S S    L O G I C  //
    final boolean accepts(ChapterElement element)
    {
        if (elements.isEmpty())
            return true;
        ChapterElement lastElement;
        // A heading may follow another heading but not body text, so a heading after text starts a
        // new batch and each batch opens with its headings.
        if (!(lastElement = elements.get(elements.size() - 1)).isHeading() && element.isHeading())
            return false;
        // The limit is checked before adding, so a batch can overrun it: at 3990 characters a
        // 500-character element is still accepted, giving 4490, and the next one is refused.
        return textLength < 4000;
    }

    final void add(ChapterElement element)
    {
        elements.add(element);
        final String anyText;
        if ((anyText = element.getAnyText()) != null)
            textLength += anyText.length();
        hash = null;
        content = null;
    }

    final void prepare()
    {
        if (content == null)
        {
            final ChapterMarkdownRenderer renderer = new ChapterMarkdownRenderer();

            final StringBuilder buffer = new StringBuilder();
            String markdown;
            for (ChapterElement element : elements)
                if (!element.isObject() && (markdown = renderer.renderElement(element)) != null)
                {
                    if (buffer.length() > 0)
                        buffer.append("\n\n");
                    buffer.append(markdown);
                }
            content = buffer.toString();
            hash = Hasher.hash(content, Algorithm.SHA_256);
        }
    }

    //  A C C E S S O R S  //
    final String getHash()
    {
        if (content == null || hash == null)
            throw new IllegalStateException();
        return hash;
    }

    public final String getContent()
    {
        if (content == null)
            prepare();
        return content;
    }

    public final int getElementCount() {return elements.size();}

    public final void setEmbedding(JsonArray value) {embedding = value;}

    final void readEmbedding(JsonObject result)
    {
        final JsonArray embeddings;
        // The vector is taken only when exactly one embedding came back; otherwise the previous
        // value, possibly null, stays.
        if ((embeddings = result.getArray("embeddings")) != null && embeddings.size() == 1)
            embedding = embeddings.getObjectAt(0).getArray("embedding");
    }

    //  S E R I A L I Z A T I O N  //
    final JsonObject toJson()
    {
        if (content == null || hash == null)
            throw new IllegalStateException();

        final JsonObject result = new JsonObject();
        result.putArray("elements", a -> elements.forEach(e -> a.addString(e.getId())));
        result.putString("hash", hash);
        result.putString("content", content);
        result.putValue("embedding", embedding);

        return result;
    }
}
