package com.zensario.ai.chatbot;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Orders the first list by summed reciprocal-rank scores from both lists. Items only in the second
 * list are not returned.
 */
public final class ChatbotRrfRanker {

    public final List<ChatbotResult> fuse(List<ChatbotResult> list, List<ChatbotResult> list2) {
        if (list == null || list.isEmpty()) {
            // A null or empty first list is returned unchanged, even when the second list has
            // entries.
            return list;
        }
        final Map<String, Double> fusedScores;
        fusedScores = this.fusedScores(list, list2);
        return list.stream()
                .sorted(Comparator.comparingDouble((ChatbotResult chatbotResult) -> fusedScores.getOrDefault(key(chatbotResult), 0.0)).reversed()
                        .thenComparing((chatbotResult, chatbotResult2) -> Float.compare(chatbotResult2.score, chatbotResult.score)))
                .collect(Collectors.toList());
    }

    public final Map<String, Double> fusedScores(List<ChatbotResult> list, List<ChatbotResult> list2) {
        if (list == null || list.isEmpty()) {
            return Collections.emptyMap();
        }
        final HashMap<String, RankScore> hashMap = new HashMap<String, RankScore>();
        this.accumulate(hashMap, list);
        this.accumulate(hashMap, list2);
        // Keys present only in list2 stay in the map but are never looked up by fuse.
        return hashMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().score));
    }

    // reciprocal rank fusion with k = 60
    private void accumulate(Map<String, RankScore> map, List<ChatbotResult> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (int i = 0; i < list.size(); ++i) {
            final ChatbotResult chatbotResult;
            final RankScore rankScore;
            (rankScore = map.computeIfAbsent(key(chatbotResult = list.get(i)), s -> new RankScore(chatbotResult))).score = rankScore.score + 1.0 / (i + 60 + 1.0);
        }
    }

    private static String key(ChatbotResult chatbotResult) {
        final String s = (chatbotResult.bookId == null) ? "" : chatbotResult.bookId;
        final String s2 = (chatbotResult.elementId == null) ? "" : chatbotResult.elementId;
        return s + "::" + s2;
    }

}
