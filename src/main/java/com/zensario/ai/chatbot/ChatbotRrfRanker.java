/*
 * Fuses two ranked result lists by reciprocal rank fusion. For each list a result appears in, it
 * adds 1/(rank + 61) to a score kept per bookId::elementId key. fuse returns the first list sorted
 * by that fused score, breaking ties by raw similarity. A result ranked high in both lists moves
 * ahead of one found in only one list.
 */
package com.zensario.ai.chatbot;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class ChatbotRrfRanker {

    public final List<ChatbotResult> fuse(List<ChatbotResult> results, List<ChatbotResult> otherResults) {
        if (results == null || results.isEmpty()) {
            return results;
        }
        final Map<String, Double> fusedScores;
        fusedScores = this.fusedScores(results, otherResults);
        return results.stream()
                .sorted(Comparator.comparingDouble((ChatbotResult chatbotResult) -> fusedScores.getOrDefault(key(chatbotResult), 0.0)).reversed()
                        .thenComparing((chatbotResult, chatbotResult2) -> Float.compare(chatbotResult2.score, chatbotResult.score)))
                .collect(Collectors.toList());
    }

    public final Map<String, Double> fusedScores(List<ChatbotResult> results, List<ChatbotResult> otherResults) {
        if (results == null || results.isEmpty()) {
            return Collections.emptyMap();
        }
        final HashMap<String, RankScore> scores = new HashMap<String, RankScore>();
        this.accumulate(scores, results);
        this.accumulate(scores, otherResults);
        // Keys present only in otherResults stay in the map but are never looked up by fuse.
        return scores.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().score));
    }

    // reciprocal rank fusion with k = 60
    private void accumulate(Map<String, RankScore> scores, List<ChatbotResult> results) {
        if (results == null || results.isEmpty()) {
            return;
        }
        for (int i = 0; i < results.size(); ++i) {
            final ChatbotResult chatbotResult;
            final RankScore rankScore;
            (rankScore = scores.computeIfAbsent(key(chatbotResult = results.get(i)), s -> new RankScore(chatbotResult))).score = rankScore.score + 1.0 / (i + 60 + 1.0);
        }
    }

    private static String key(ChatbotResult chatbotResult) {
        final String bookId = (chatbotResult.bookId == null) ? "" : chatbotResult.bookId;
        final String elementId = (chatbotResult.elementId == null) ? "" : chatbotResult.elementId;
        return bookId + "::" + elementId;
    }

}
