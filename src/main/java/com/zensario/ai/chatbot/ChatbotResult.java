package com.zensario.ai.chatbot;

/**
 * One retrieved passage: the element it came from, its text and its cosine similarity to the
 * query. The book id is filled in by VectorSearchCache after the search.
 */
public final class ChatbotResult {
    public final String elementId;
    public final String content;
    public final float score;
    /**
     * Not final because it is set after the search; it stays null until then.
     */
    public String bookId;

    public ChatbotResult(String elementId, String content, float score) {
        this.elementId = elementId;
        this.content = content;
        this.score = score;
    }
}
