/*
 * Running fusion score for one result key, added to by ChatbotRrfRanker.
 */
package com.zensario.ai.chatbot;

final class RankScore {
    private final ChatbotResult item;
    double score;

    RankScore(ChatbotResult item) {
        this.item = item;
    }
}
